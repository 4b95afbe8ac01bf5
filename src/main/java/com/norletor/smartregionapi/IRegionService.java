package com.norletor.smartregionapi;

import java.util.Map;

/**
 * Region lookups: cloud service URLs, the current region, the localised region names and the
 * subdomain.
 */
public interface IRegionService {
    String getURL(String cloudServiceName);

    String getRegion();

    Map<String, String> getRegionNames();

    String getSubdomain();
}
