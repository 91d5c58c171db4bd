package com.veltetec.app.data.api

import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.data.models.AppListResponse
import com.veltetec.app.data.models.AuthResponse
import com.veltetec.app.data.models.CategoryInfo
import com.veltetec.app.data.models.FeaturedResponse
import com.veltetec.app.data.models.RegisterRequest
import com.veltetec.app.data.models.ReviewCreate
import com.veltetec.app.data.models.ReviewInfo
import com.veltetec.app.data.models.ReviewListResponse
import com.veltetec.app.data.models.UserInfo
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @GET("api/apps/featured")
    suspend fun getFeatured(): FeaturedResponse

    @GET("api/categories")
    suspend fun getCategories(): List<CategoryInfo>

    @GET("api/apps")
    suspend fun getApps(@Query("category") category: String? = null, @Query("search") search: String? = null): AppListResponse

    @GET("api/apps/{appId}")
    suspend fun getApp(@Path("appId") appId: String): AppInfo

    @GET("api/apps/{appId}/versions")
    suspend fun getVersions(@Path("appId") appId: String): List<AppInfo>

    @GET("api/apps/{appId}/reviews")
    suspend fun getReviews(@Path("appId") appId: String): ReviewListResponse

    @POST("api/apps/{appId}/reviews")
    suspend fun postReview(@Path("appId") appId: String, @Body review: ReviewCreate): ReviewInfo

    /** Takes username and password. */
    @POST("api/auth/login")
    suspend fun login(@Body credentials: Map<String, String>): AuthResponse

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    /** Takes email; answers with a message. */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: Map<String, String>): Map<String, String>

    @GET("api/users/me")
    suspend fun getMe(): UserInfo

    @GET("api/users/me/apps")
    suspend fun getMyApps(): List<AppInfo>

    @Multipart
    @POST("api/apps/upload")
    suspend fun uploadApp(@Part file: MultipartBody.Part, @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>): AppInfo
}
