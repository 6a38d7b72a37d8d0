/*
 * Reply type for requestPayout; it declares no fields, so nothing from the body is kept.
 */
package net.norrelia.app.rest.dto;

public class PayoutResponse {
}
