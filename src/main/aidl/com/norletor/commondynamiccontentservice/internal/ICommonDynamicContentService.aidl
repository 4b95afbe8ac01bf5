package com.norletor.commondynamiccontentservice.internal;

import com.norletor.commondynamiccontentservice.internal.ICDCListenerHandler;
import com.norletor.commondynamiccontentservice.internal.ICDCResults;
import com.norletor.commondynamiccontentservice.internal.IWidgetExtractCommand;
import com.norletor.commondynamiccontentservice.internal.IWidgetListListener;
import com.norletor.commondynamiccontentshared.models.WidgetCapability;

interface ICommonDynamicContentService {
    void getUris(ICDCResults resultsListener);
    void getWidgetSourcesDirectory(String widgetId, String widgetVersion, in List<WidgetCapability> hostCapabilities, ICDCResults resultsListener);
    void getWidgetMetadataDirectory(String widgetId, String widgetVersion, ICDCResults resultsListener);
    void getWidgetLatestUpdateOrNull(String widgetId, String minWidgetVersion, in List<WidgetCapability> hostCapabilities, ICDCResults resultsListener);
    void preinstallWidget(String widgetId, String widgetVersion, in List<WidgetCapability> hostCapabilities, ICDCResults installListener);
    void installWidget(String widgetId, String widgetVersion, in List<WidgetCapability> hostCapabilities, IWidgetExtractCommand extractCommand, ICDCResults installListener);
    void addWidgetToUser(String widgetId, String widgetVersion, float width, float height, String data, ICDCResults resultsListener);
    void removeWidgetTemplateFromUser(String templateId, ICDCResults resultsListener);
    void renameWidgetTemplateForUser(String templateId, String name, ICDCResults resultsListener);
    void getWidgetManifest(String widgetId, String widgetVersion, ICDCResults resultsListener);
    ICDCListenerHandler addWidgetsManifestListener(IWidgetListListener listener);
    ICDCListenerHandler addWidgetToUserListener(IWidgetListListener listener);
    ICDCListenerHandler addPreinstalledWidgetsListener(IWidgetListListener listener);
    void restoreDefaultTemplates();
    void updateAllWidgets();
    void removeWidgets();
    void syncWidgets(String version);
    void onWidgetUsed(String widgetId, String widgetVersion);
}
