package com.norletor.smartregionapi;

/**
 * This interface provides callback for system apps regarding current status of region change attempt.
 */
public interface IRegionSwitchListener {
    /**
     * This enum specifies the current status of region switch operation
     *
     * UNKNOWN - to ensure right deserialization on client side
     * SUCCESS - region was switched successfully to requested one
     * FAILED_NO_SUCH_REGION - we don't have entry with such region in local mapping
     * FAILED_SET_REGION - there was error during platform region change
     * FAILED_REMOVE_BOARD_ACCOUNT - there was error during board account removal
     */
    enum RegionSwitchResult {
        /**
         * Constant names are matched with valueOf against the string the provider returns, so
         * renaming one makes that result read as UNKNOWN.
         */
        UNKNOWN, SUCCESS, FAILED_NO_SUCH_REGION, FAILED_SET_REGION, FAILED_REMOVE_BOARD_ACCOUNT
    }

    void onRegionSwitchResult(RegionSwitchResult result);
}
