/*
 * Wraps a page of results; the list is null when the response omits it.
 */
package net.norrelia.app.rest.dto;

import java.util.List;

/**
 * One page of entities.
 */
public class FetchEntitiesResponse<T> {
    private List<T> list;

    public List<T> getList() {
        return list;
    }
}
