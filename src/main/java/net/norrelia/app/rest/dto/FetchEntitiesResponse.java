package net.norrelia.app.rest.dto;

import java.util.List;

/**
 * One page of entities; total counts them all.
 */
public class FetchEntitiesResponse<T> {
    private List<T> list;
    private long total;

    public List<T> getList() {
        return list;
    }
}
