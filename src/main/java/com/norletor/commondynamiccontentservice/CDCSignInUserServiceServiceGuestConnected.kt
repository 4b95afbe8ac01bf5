/*
 * Reports whether a service reference is non-null, as a suspend operator.
 */
package com.norletor.commondynamiccontentservice

import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService

internal class CDCSignInUserServiceServiceGuestConnected {

    suspend operator fun invoke(service: ICommonDynamicContentService?): Boolean = service != null
}
