package com.norletor.commondynamiccontentshared.models;

parcelable WidgetCapability;
