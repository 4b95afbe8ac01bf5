/*
 * Declares the content service's HTTP endpoints as suspend functions, and Retrofit generates their
 * implementation from the annotations. Each call takes the Authorization header value as its first
 * argument and sends it unchanged. Non-success responses surface as exceptions thrown from the
 * suspend call.
 */
package com.norletor.commondynamiccontentshared.interfaces

import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetQueryResponse
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetResponse
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetTemplate
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetTemplateQueryResponse
import com.norletor.commondynamiccontentshared.models.contentServices.CsWidgetTemplateUpdateRequest
import com.norletor.commondynamiccontentshared.models.contentServices.WidgetTemplateMetadata
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface IContentServiceApi {

  /**
   * Because each path starts with a slash, Retrofit resolves it from the host root and ignores any
   * path part of the base URL.
   */
  @DELETE("/v2/widgets/templates/{id}")
  suspend fun deleteTemplate(
    @Header("Authorization") accessToken: String,
    @Path("id") templateId: String
  )

  /**
   * Sends the update request as a JSON body through the Gson converter and returns nothing on
   * success.
   */
  @PUT("/v2/widgets/templates/{id}")
  suspend fun updateTemplate(
    @Header("Authorization") accessToken: String,
    @Path("id") templateId: String,
    @Body widgetUpdateRequest: CsWidgetTemplateUpdateRequest
  )

  /**
   * Sends the metadata as a converted part named metadata. The configuration part carries its own
   * name and may be null, in which case Retrofit leaves it out.
   */
  @Multipart
  @POST("/v2/widgets/templates")
  suspend fun addTemplate(
    @Header("Authorization") accessToken: String,
    @Part("metadata") metadata: WidgetTemplateMetadata,
    @Part configuration: MultipartBody.Part?
  ): CsWidgetTemplate?

  @GET("/v2/widgets/{widgetId}")
  suspend fun getWidget(
    @Header("Authorization") accessToken: String,
    @Path("widgetId") widgetId: String,
    @Query("minSdkVersion") minSdkVersion: String?,
  ): CsWidgetResponse

  /**
   * Only minSdkVersion is required, and null filters are left out of the URL. Each list entry
   * becomes a repeated parameter, so grades [1, 2] yields grades=1&grades=2.
   */
  @GET("/v2/widgets")
  suspend fun getWidgets(
    @Header("Authorization") accessToken: String,
    @Query("minSdkVersion") minSdkVersion: String,
    @Query("language") language: String? = null,
    @Query("country") country: String? = null,
    @Query("packageName") packageName: String? = null,
    @Query("title") title: String? = null,
    @Query("author") author: String? = null,
    @Query("version") version: String? = null,
    @Query("grades") grades: List<Int>? = null,
    @Query("subjects") subjects: List<String>? = null,
    @Query("capabilities") capabilities: List<String>? = null,
    @Query("tags") tags: List<String>? = null,
    @Query("sortBy") sortBy: String? = null,
    @Query("nextPageToken") nextPageToken: String? = null
  ): CsWidgetQueryResponse

  /**
   * Offers both limit/offset and nextPageToken paging, and any argument passed as null is dropped
   * from the query.
   */
  @GET("/v2/widgets/templates")
  suspend fun getTemplates(
    @Header("Authorization") accessToken: String,
    @Query("limit") limit: Int?,
    @Query("offset") offset: Int?,
    @Query("sortBy") sortBy: String?,
    @Query("nextPageToken") nextPageToken: String?,
    @Query("minSdkVersion") minSdkVersion: String?,
  ): CsWidgetTemplateQueryResponse
}
