/*
 * Options for ordering lists: postcode ascending or descending, distance, customer, or none.
 */
package com.weldevia.autovumobile;

public enum SortOrder {
    POSTCODE_AZ,
    POSTCODE_ZA,
    DISTANCE,
    CUSTOMER,
    NONE
}
