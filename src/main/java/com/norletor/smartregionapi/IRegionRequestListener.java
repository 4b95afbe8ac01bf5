package com.norletor.smartregionapi;

/**
 * This interface provides callback - listener API for system apps only - regarding current status of region mapping fetch.
 */
public interface IRegionRequestListener {

    /**
     * This enum specifies the current status of region mapping operation:
     * <p>
     * UNKNOWN - to ensure right deserialization on client side.
     * FAILED - region mapping is not updated because of error.
     * SUCCESS_NO_CHANGES - region mapping is fetched but mapping on local device is the same.
     * SUCCESS_UPDATED - region mapping is fetched and updated.
     */
    enum RegionResponse {
        /**
         * UNKNOWN is also what requestRegionMapping returns when the provider call fails or sends
         * back no result or an unrecognised name.
         */
        UNKNOWN,
        FAILED,
        SUCCESS_NO_CHANGES,
        SUCCESS_UPDATED
    }

    void onMappingFetchResult(RegionResponse response);
}
