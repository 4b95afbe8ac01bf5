package com.norletor.commondynamiccontentservice.internal;

import com.norletor.commondynamiccontentservice.internal.ICDCResults;

interface IWidgetExtractCommand {
    void extract(String destination, ICDCResults results);
}
