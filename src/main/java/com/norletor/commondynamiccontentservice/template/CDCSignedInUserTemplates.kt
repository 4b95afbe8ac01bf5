/*
 * Keeps the signed-in user's widget templates in a StateFlow and mirrors each change against the
 * content service through IContentServiceApi. Methods that call the service first get an access
 * token from the SmartId client, call the API, and only then change the local list. On
 * construction the class loads the user's templates page by page and installs any missing widget
 * packages through the installer. If the service reports that no widgets were added yet, it adds a
 * template for each pre-installed widget in the cache; otherwise it moves existing templates to
 * newer compatible package versions. Every operation reads and writes the same _templates list
 * through atomic update calls.
 */
package com.norletor.commondynamiccontentservice.template

import com.norletor.commondynamiccontentservice.cache.CDCSignedInUserWidgetsCache
import com.norletor.commondynamiccontentservice.installer.CDCWidgetSignedInInstaller
import com.norletor.commondynamiccontentservice.utils.CsLocale
import com.norletor.commondynamiccontentshared.cdcVersion
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.models.WidgetConfigurationSize
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetPackage
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetTemplateUpdateRequest
import com.norletor.commondynamiccontentshared.models.contentServices.WidgetTemplateMetadata
import com.norletor.commondynamiccontentshared.models.contentServices.WidgetTemplateVersion
import com.norletor.commondynamiccontentshared.models.contentServices.toWidgetTemplate
import com.norletor.commondynamiccontentshared.utils.isCompatibleButNewer
import com.norletor.commondynamiccontentshared.utils.parseVersion
import com.norletor.smartid.client.SmartIdDynamicClient

import java.net.URL
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/**
 * The scope runs the startup load, the collector in syncPreinstalledWidgets and the adds launched
 * by restoreDefaultTemplates, so cancelling it stops all of them. The locale is turned into the
 * service's country and language through CsLocale for every widget lookup.
 */
class CDCSignedInUserTemplates(
    private val scope: CoroutineScope,
    private val smartIdClient: SmartIdDynamicClient,
    private val csClient: IContentServiceApi,
    private val locale: Locale,
    private val widgetsCache: CDCSignedInUserWidgetsCache,
    private val installer: CDCWidgetSignedInInstaller,
) {
    /**
     * Starts empty until the startup load fills it, and is changed only through update or direct
     * assignment, so collectors of templates see every new list.
     */
    private val _templates = MutableStateFlow<List<WidgetTemplate>>(listOf())
    val templates: StateFlow<List<WidgetTemplate>> = _templates

    init {
        // load list of available templates
        // don't block the constructor
        scope.launch {
            try {
                // retrieveTemplates returns true when any page reports numWidgetsAdded of zero or
                // comes back empty. It also returns false when the token or a page fetch fails, so
                // a failed load falls through to updateTemplates, which then only sees what was
                // loaded before the failure.
                if (retrieveTemplates()) {
                    syncPreinstalledWidgets()
                } else {
                    Timber.d("Skipping pre-installed widget synchronization")
                    // Automatically update widgets
                    updateTemplates()
                }
            } catch (e: Exception) {
                Timber.e("Initialization failed")
                Timber.e(e)
            }
        }
    }

    /**
     * Creates a template on the service for a cached widget and appends it locally. The steps are:
     * cached manifest, token, getWidgets by manifest.id to find the service widget id, getWidget
     * for its packages, the highest package with the same major version as the request, then
     * addTemplate with data sent as JSON. Example: a request for 1.2.0 against packages 1.0.0,
     * 1.5.3 and 2.0.0 keeps 1.0.0 and 1.5.3 and picks 1.5.3 for the metadata, while the local
     * template keeps manifest.widgetVersion.
     */
    suspend fun addWidgetToUser(widgetId: String, version: String, width: Float, height: Float, data: String): WidgetTemplate {
        return withContext(Dispatchers.IO) {
            Timber.d("Adding template for widget: $widgetId:$version")

            val csLoc = CsLocale(locale)
            val country = csLoc.country
            val language = csLoc.language

            // A widget missing from the cache aborts with an exception; callers that add several
            // widgets catch it per widget.
            val manifest =
                widgetsCache.getWidget(widgetId, version)
                    ?: throw Exception("API addWidgetToUser failed: Widget $widgetId $version not in cache")

            // We have to look the package up first.
            // A failure while fetching the token is logged and treated as a missing token
            val token =
                runCatching { smartIdClient.accessToken.await() }
                    .onFailure {
                        Timber.e("awaitCatchingError")
                        Timber.e(it)
                    }.getOrNull()
            // A failed or empty token fetch has already been logged above and ends the call with
            // an exception here.
            if (token == null) {
                throw Exception("Token was not found: Widget $widgetId $version not in cache")
            }
            val response =
                csClient.getWidgets(token, cdcVersion, language, country, manifest.id)

            // Only the first match is used; no match for this country and language aborts the add.
            val csWidgetId =
                response.data.firstOrNull()?.widgetId
                    ?: throw Exception("API addWidgetToUser failed: No widget with matching package in this locale. Package ${manifest.id} Country: $country Language: $language")

            val packageResponse =
                csClient.getWidget(token, csWidgetId, cdcVersion)

            // Look for the latest compatible version
            val newVersion = parseVersion(version) ?: throw IllegalArgumentException("Invalid version format")

            // Filter compatible versions and find the maximum among them
            val widgetPackage =
                packageResponse.widgetPackages
                    .filter { csWidgetPackage ->
                        val parsedVersion = parseVersion(csWidgetPackage.version)
                        // Packages whose version fails to parse give a null major and are dropped
                        // here, which is why the !! in maxByOrNull cannot meet them.
                        parsedVersion?.major == newVersion.major
                    }
                    .maxByOrNull { csWidgetPackage -> parseVersion(csWidgetPackage.version)!! } // We can use '!!' here because we know it's a valid version

            // The result is null when no package shares the requested major version, including
            // when the service lists no packages at all.
            if (widgetPackage == null) {
                throw Exception("Cannot find compatible version on CS for: $widgetId:$version")
            }

            // The chosen package version is parsed again into the service's own version type for
            // the metadata; the error text quotes the requested version.
            val templateVersion = WidgetTemplateVersion.parseVersion(widgetPackage.version)
                ?: throw IllegalArgumentException("API addWidgetToUser failed: Bad version $version")
            val metadata =
                WidgetTemplateMetadata(
                    country,
                    csWidgetId,
                    language,
                    manifest.name,
                    templateVersion,
                )
            // The configuration goes up as a JSON file part named store.json under the form field
            // configuration, the same shape updateTemplates and syncWidgets send.
            val form =
                MultipartBody.Part.createFormData(
                    "configuration",
                    "store.json",
                    data.toRequestBody("application/json".toMediaType()),
                )
            val addResponse =
                csClient.addTemplate(
                    token,
                    metadata,
                    form,
                )
            // The template already exists on the service at this point; only a missing key in the
            // reply stops it from being tracked locally.
            val templateId = addResponse?.key ?: throw Exception("API addWidgetToUser failed: No template id returned from CS")
            val template =
                WidgetTemplate(
                    templateId,
                    manifest.name,
                    manifest.id,
                    manifest.widgetVersion,
                    data,
                    manifest.thumbnail,
                    WidgetConfigurationSize(width, height),
                    manifest.capabilities,
                )

            // Appended only after the service has accepted the template, so a failure at any
            // earlier step leaves the local list unchanged.
            _templates.update { it + template }

            return@withContext template
        }
    }

    /**
     * If no token can be obtained, it returns silently without touching the list. If
     * deleteTemplate throws, the exception propagates and the local entry stays; an id that is not
     * in the list leaves the list unchanged.
     */
    suspend fun removeWidgetTemplateFromUser(templateId: String) {
        val token =
            runCatching { smartIdClient.accessToken.await() }
                .onFailure {
                    Timber.e("awaitCatchingError")
                    Timber.e(it)
                }.getOrNull() ?: return
        csClient.deleteTemplate(token, templateId)

        _templates.update { list -> list.filterNot { it.id == templateId } }
    }

    suspend fun renameWidgetTemplateForUser(
        templateId: String,
        name: String,
    ) {
        // Kept as a local helper so the new name is applied locally only after updateTemplate on
        // the service has returned without throwing.
        fun updateTemplateList() {
            _templates.update { list ->
                list.map { template ->
                    if (template.id == templateId) template.copy(name = name) else template
                }
            }
        }

        // A token failure is logged and the rename is skipped silently, with no exception for the
        // caller.
        val token =
            runCatching { smartIdClient.accessToken.await() }
                .onFailure {
                    Timber.e("awaitCatchingError")
                    Timber.e(it)
                }.getOrNull() ?: return
        csClient.updateTemplate(token, templateId, CsWidgetTemplateUpdateRequest(name))
        updateTemplateList()
    }

    /**
     * Re-adds templates for pre-installed widgets that have none, each with an empty
     * configuration. Example: pre-installed A, B and C with templates for A and C gives a diff of
     * B, so only B is added. The adds run one after another in a launched coroutine, so the method
     * returns before they finish and the list grows as each one succeeds.
     */
    fun restoreDefaultTemplates() {
        val templates = _templates.value
        val addedWidgets = widgetsCache.preInstalledWidgets.value

        // Compares each cached widget id with the widgetId of the templates, not with their id,
        // because template ids are service keys.
        val diff = addedWidgets.filterNot { widget -> widget.id in templates.map { template -> template.widgetId } }

        // An empty diff returns without launching anything.
        if (diff.isEmpty()) {
            // no missing widgets to be added
            return
        }
        scope.launch {
            diff.forEach { metadata ->
                try {
                    addWidgetToUser(
                        metadata.id,
                        metadata.widgetVersion,
                        metadata.size.width,
                        metadata.size.height,
                        "{}",
                    )
                } catch (e: Exception) {
                    // A failed add is logged and the loop moves on to the next missing widget.
                    Timber.e("Unable to restore a template for the pre-installed widget: ${metadata.id}:${metadata.widgetVersion}")
                    Timber.e(e)
                }
            }
        }
    }

    // Check each template for a newer compatible version in Content Service.
    // If found, add a template for the newer version and delete the current one.
    suspend fun updateTemplates() {
        // Changes are collected during the loop and applied in one update at the end. Collectors
        // therefore see a single change, and templates added to _templates by other coroutines in
        // the meantime are kept, because update works on the latest value.
        withContext(Dispatchers.IO) {
            Timber.d("Updating templates...")
            val csLoc = CsLocale(locale)
            val country = csLoc.country
            val language = csLoc.language

            val token =
                runCatching { smartIdClient.accessToken.await() }
                    .onFailure {
                        Timber.e("awaitCatchingError")
                        Timber.e(it)
                    }.getOrNull() ?: return@withContext
            val templatesToRemove = mutableListOf<String>()
            val templatesToAdd = mutableListOf<WidgetTemplate>()
            // Iterates the list as it was at this moment; templates added later are not checked in
            // this pass.
            _templates.value.forEach { template ->
                // Skip templates whose version cannot be parsed
                val currentVersion = parseVersion(template.widgetVersion) ?: return@forEach

                // We have to look the package up first.
                val response =
                    csClient.getWidgets(token, cdcVersion, language, country, template.widgetId)
                // getWidgets runs outside the try below, so an exception from it ends
                // updateTemplates before the collected changes are applied. A widget with no match
                // in this locale is simply skipped.
                val csWidgetId = response.data.firstOrNull()?.widgetId ?: return@forEach
                Timber.d("Checking template ${template.widgetId} of version $currentVersion for a newer version in CS")
                try {
                    val packageResponse =
                        csClient.getWidget(token, csWidgetId, cdcVersion)
                    var csWidgetPackage: CsWidgetPackage? = null
                    // Set current version as a baseline for comparison
                    var latestVersion = currentVersion
                    // Each package that isCompatibleButNewer than the best version so far replaces
                    // it. After the loop csWidgetPackage is the last such winner, or null when no
                    // package beats the current version; unparseable versions are ignored.
                    packageResponse.widgetPackages.forEach {
                        val version = parseVersion(it.version) ?: return@forEach
                        Timber.d("Found CS version $version")
                        if (version.isCompatibleButNewer(latestVersion)) {
                            latestVersion = version
                            csWidgetPackage = it
                        }
                    }

                    csWidgetPackage?.let { widgetPackage ->
                        Timber.d("Found newer version in CS")
                        val newVersion =
                            WidgetTemplateVersion.parseVersion(widgetPackage.version)
                                ?: throw IllegalArgumentException("API updateTemplates failed: Bad version ${widgetPackage.version}")
                        val metadata =
                            WidgetTemplateMetadata(
                                country,
                                csWidgetId,
                                language,
                                template.name,
                                newVersion,
                            )
                        val templateContent = template.store

                        val form =
                            MultipartBody.Part.createFormData(
                                "configuration",
                                "store.json",
                                templateContent.toRequestBody("application/json".toMediaType()),
                            )
                        val addResponse =
                            csClient.addTemplate(
                                token,
                                metadata,
                                form,
                            )
                        // The new template is created before the old one is deleted, so the user
                        // never has neither on the service.
                        val newTemplateId = addResponse?.key ?: throw Exception("API updateTemplates failed: No template id returned from CS")
                        // Delete old widget template; if that fails, the new one is deleted again
                        // so that no untracked copy stays on CS.
                        try {
                            csClient.deleteTemplate(token, template.id)
                        } catch (e: Exception) {
                            csClient.deleteTemplate(token, newTemplateId)
                            throw e
                        }
                        // Prepare new widget template to be added to the collection
                        val newTemplate =
                            WidgetTemplate(
                                newTemplateId,
                                name = template.name,
                                widgetId = template.widgetId,
                                widgetVersion = widgetPackage.version,
                                store = templateContent,
                                thumbnail = template.thumbnail,
                                size = template.size,
                                capabilities = template.capabilities,
                            )
                        // Apply the collected changes after the loop
                        templatesToRemove.add(template.id)
                        // Both lists are filled only after the old template was deleted, so a
                        // failed swap changes nothing locally.
                        templatesToAdd.add(newTemplate)
                    }
                } catch (e: Exception) {
                    // An error while checking or swapping one template is logged, and that
                    // template stays in the list unchanged.
                    Timber.e("Unable to perform widget update")
                    Timber.e(e)
                }
            }
            _templates.update { list -> list.filterNot { it.id in templatesToRemove } + templatesToAdd }
        }
    }

    /**
     * Collects preInstalledWidgets for as long as the scope lives and adds a template for each
     * widget id the first time it appears. widgetsProcessed belongs to this collector alone, and
     * ids are recorded before the add, so a widget whose add failed is not retried. Example:
     * emissions of A and B, then A, B and C, add A and B and later only C.
     */
    private fun syncPreinstalledWidgets() {
        Timber.d("Sync pre-installed widgets")
        // avoid duplicate synchronization attempts
        val widgetsProcessed = mutableListOf<String>()
        widgetsCache.preInstalledWidgets.onEach { widgets ->
            widgets.filterNot { widgetsProcessed.contains(it.id) }
                .also { widgetsProcessed.addAll(it.map { metadata -> metadata.id }) }
                .forEach { metadata ->
                    try {
                        // Adds run one after another inside onEach, so the next emission is
                        // handled only after the whole batch is done.
                        addWidgetToUser(metadata.id, metadata.widgetVersion, metadata.size.width, metadata.size.height, "{}")
                    } catch (e: Exception) {
                        Timber.e("Unable to add a template for the pre-installed widget: ${metadata.id}:${metadata.widgetVersion}")
                        Timber.e(e)
                    }
                }
        }.launchIn(scope)
    }

    /**
     * Deletes every template of the user on the service, page by page, then empties the local
     * list. A failed token await throws here, because there is no runCatching. A failed page fetch
     * returns early and leaves the local list as it is, and a failed delete propagates out of the
     * method.
     */
    suspend fun removeWidgets() {
        withContext(Dispatchers.IO) {
            val token = smartIdClient.accessToken.await()
            Timber.d("Retrieve templates using locale: ${locale.language} - ${locale.country}")
            // Retrieve all user widgets and delete them page by page
            var page: String? = null
            while (true) {
                val response =
                    try {
                        // Same paging call as in retrieveTemplates, with 100 templates per
                        // request.
                        csClient.getTemplates(token, 100, 0, null, page, cdcVersion)
                    } catch (e: Exception) {
                        Timber.e("Error when fetching templates from CS")
                        Timber.e(e)
                        return@withContext
                    }
                response.data.forEach { template ->
                    val id = template.key ?: throw Exception("No template id returned from CS")
                    Timber.d("Removing template ${template.packageName}:${template.version} with key $id")
                    csClient.deleteTemplate(token, id)
                }
                // A null nextPageToken marks the last page and leaves the loop.
                page = response.nextPageToken ?: break
            }
            // Cleared only after every page has been processed without error.
            _templates.value = listOf()
        }
    }

    /**
     * Adds a template with an empty configuration for every pre-installed widget, all tagged with
     * the given version in the metadata, whatever templates already exist. An unparseable version
     * returns without doing anything. Exceptions from the token, getWidgets or addTemplate are not
     * caught, so they stop the loop and leave earlier adds in place.
     */
    suspend fun syncWidgets(version: String) {
        withContext(Dispatchers.IO) {
            Timber.d("Syncing all templates with version $version")
            val ver = WidgetTemplateVersion.parseVersion(version) ?: return@withContext
            val csLoc = CsLocale(locale)
            val country = csLoc.country
            val language = csLoc.language
            val token = smartIdClient.accessToken.await()
            widgetsCache.preInstalledWidgets.value.forEach { widget ->
                Timber.d("Syncing widget with name ${widget.name} and ID ${widget.id}...")
                val response =
                    csClient.getWidgets(token, cdcVersion, language, country, widget.id)
                // A widget with no service match in this locale is skipped.
                val csWidgetId = response.data.firstOrNull()?.widgetId ?: return@forEach
                Timber.d("CS widget ID is $csWidgetId")
                val metadata =
                    WidgetTemplateMetadata(
                        country,
                        csWidgetId,
                        language,
                        widget.name,
                        ver,
                    )
                val form =
                    MultipartBody.Part.createFormData(
                        "configuration",
                        "store.json",
                        "{}".toRequestBody("application/json".toMediaType()),
                    )
                val addResponse =
                    csClient.addTemplate(
                        token,
                        metadata,
                        form,
                    )
                val templateId = addResponse?.key
                // A reply without a key skips the local add silently and does not throw.
                if (templateId != null) {
                    val template =
                        WidgetTemplate(
                            templateId,
                            widget.name,
                            widget.id,
                            widget.widgetVersion,
                            "{}",
                            widget.thumbnail,
                            widget.size,
                            widget.capabilities,
                        )
                    _templates.update { it + template }
                    Timber.d("Success!")
                    // Prepare customized dice widget (color, face text)
                    if (widget.id == "com.norletor.addon_widget.dice") {
                        // For this one widget id, a second template is created with a fixed,
                        // prebuilt configuration in addition to the empty one, reusing the same
                        // metadata.
                        Timber.d("Adding customized version of dice widget...")
                        val customizedData =
                            "{\"data\":\"{\\\"editMenuIsOpen\\\":false,\\\"rgb\\\":[255,239,132],\\\"currentFaces\\\":[5],\\\"sidesContent\\\":[{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter1\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(1,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">a</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"},{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter2\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(2,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">b</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"},{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter3\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(3,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">c</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"},{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter4\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(4,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">d</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"},{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter5\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(5,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">e</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"},{\\\"textContent\\\":\\\"<span class=\\\\\\\"letter letter6\\\\\\\" ontouchstart=\\\\\\\"focusAndSelectText(this)\\\\\\\" oninput=\\\\\\\"updateThemeContent(6,this)\\\\\\\" onresize=\\\\\\\"resizeFaceText(this)\\\\\\\">f</span>\\\",\\\"customContent\\\":\\\"<img class=\\\\\\\"custom custom-pic-b\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/05022b2c0a688184f1fa6fb54b34a4f5.png\\\\\\\" >      <img class=\\\\\\\"custom custom-pic-w\\\\\\\" src=\\\\\\\"file:///storage/emulated/10/Android/obb/SMART/shared/commonDynamicContent/1.0.0/widgets/com.norletor.addon_widget.dice/1.4.1/f4f301b342d44f88e71137078224bfc7.png\\\\\\\" >\\\"}],\\\"currentTheme\\\":\\\"Traditional\\\",\\\"isFolded\\\":true}\"}"
                        val customizedForm =
                            MultipartBody.Part.createFormData(
                                "configuration",
                                "store.json",
                                customizedData.toRequestBody("application/json".toMediaType()),
                            )
                        val customizedAddResponse =
                            csClient.addTemplate(
                                token,
                                metadata,
                                customizedForm,
                            )
                        val customizedTemplateId = customizedAddResponse?.key
                        // The customized copy is tracked locally only when the service returned a
                        // key for it.
                        if (customizedTemplateId != null) {
                            val customizedTemplate =
                                WidgetTemplate(
                                    customizedTemplateId,
                                    widget.name,
                                    widget.id,
                                    widget.widgetVersion,
                                    customizedData,
                                    widget.thumbnail,
                                    widget.size,
                                    widget.capabilities,
                                )
                            _templates.update { it + customizedTemplate }
                            Timber.d("Success!")
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads all of the user's templates page by page and appends them to _templates; init uses the
     * result to choose between syncing pre-installed widgets and updating. It returns false on a
     * token failure or on any page fetch failure, and templates from earlier pages stay appended
     * in that case.
     */
    internal suspend fun retrieveTemplates(): Boolean {
        val token =
            runCatching { smartIdClient.accessToken.await() }
                .onFailure {
                    Timber.e("awaitCatchingError")
                    Timber.e(it)
                }.getOrNull() ?: return false
        Timber.d("Retrieve templates using locale: ${locale.language} - ${locale.country}")
        var result = false
        var page: String? = null
        while (true) {
            val response =
                try {
                    csClient.getTemplates(token, 100, 0, null, page, cdcVersion)
                } catch (e: Exception) {
                    Timber.e("Error when fetching templates from CS")
                    Timber.e(e)
                    return false
                }
            Timber.d("User templates from CS: ${response.data.size} templates, numWidgetsAdded=${response.numWidgetsAdded}")
            // Once set to true, the result stays true for the later pages. Example: a first page
            // with 3 templates and numWidgetsAdded of 3, followed by an empty second page, gives
            // true.
            if (response.numWidgetsAdded == 0L || response.data.isEmpty()) {
                result = true
            }

            response.data.forEach {
                // The stored configuration is downloaded when the record has a URL; a missing URL
                // or a failed download falls back to "{}".
                val store = it.configurationUrl?.url?.let { url -> retrieveConfiguration(url) } ?: "{}"
                val packageName = it.packageName
                val packageVersion = it.version.toString()

                val metadata: WidgetManifest
                val manifest = widgetsCache.getWidgetLatestUpdateOrNull(packageName, packageVersion, null)
                // When the widget is not in the cache, its package is installed through the
                // installer and the cache is read again. An installer exception, an error status
                // or a manifest that is still missing skips only this template.
                if (manifest == null) {
                    val status =
                        try {
                            installer.preinstall(packageName, packageVersion, listOf())
                        } catch (e: Exception) {
                            Timber.e("Error when fetching $packageName:$packageVersion from CS")
                            Timber.e(e)
                            return@forEach
                        }
                    if (status.error != null) {
                        Timber.e("Widget installation failed: $packageName:$packageVersion. ${status.error}")
                        return@forEach
                    }
                    val manifest =
                        widgetsCache.getWidgetLatestUpdateOrNull(packageName, packageVersion, null)
                    if (manifest == null) {
                        Timber.e("Widget is not available: $packageName:$packageVersion")
                        return@forEach
                    }
                    metadata = manifest
                } else {
                    metadata = manifest
                }
                // The size, capabilities and thumbnail come from the resolved manifest, not from
                // the service record.
                val size = metadata.size
                val capabilities = metadata.capabilities
                val key = it.key
                // A record without a key cannot be edited or deleted later, so it is skipped.
                if (key == null) {
                    Timber.e("Missing template Id (key) in CS response")
                    return@forEach
                }

                // A missing thumbnail becomes an empty string.
                val tempThumbnail = metadata.thumbnail ?: ""
                val template =
                    it.toWidgetTemplate(
                        key,
                        store,
                        tempThumbnail,
                        metadata.widgetVersion,
                        size,
                        capabilities,
                    )
                // Templates are appended one at a time, so collectors see the list grow while the
                // pages load.
                _templates.update { list -> list + template }
            }
            // A null nextPageToken ends the loop after the last page.
            page = response.nextPageToken ?: break
        }
        return result
    }

    /**
     * Downloads the text at url on the IO dispatcher with URL.readText. Any failure, including a
     * malformed url, gives null, which retrieveTemplates turns into "{}".
     */
    internal suspend fun retrieveConfiguration(url: String): String? {
        return withContext(Dispatchers.IO) {
            // Download the stored template configuration
            runCatching { URL(url).readText() }.getOrNull()
        }
    }
}
