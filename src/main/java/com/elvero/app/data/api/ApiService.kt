/*
 * Declares the backend's HTTP endpoints as suspend functions that Retrofit turns into calls. Each
 * path is relative to the base URL that ApiClient.getInstance builds the service with. Protected
 * endpoints take the caller's token and send it unchanged as the Authorization header, and tenant
 * scoping travels either as a tenant_id query parameter or as a path segment, depending on the
 * endpoint. Replies are decoded by the Gson instance that ApiClient configures into typed models,
 * DataResponse wrappers or raw JsonElement trees that callers parse themselves. Because each
 * function returns the body directly, a non-2xx reply is thrown as an HttpException rather than
 * returned as a value.
 */
package com.elvero.app.data.api

import com.google.gson.JsonElement
import com.elvero.app.data.models.Customer
import com.elvero.app.data.models.DataResponse
import com.elvero.app.data.models.DeliveryTopupRequest
import com.elvero.app.data.models.LoginRequest
import com.elvero.app.data.models.LoginResponse
import com.elvero.app.data.models.Order
import com.elvero.app.data.models.OrderChat
import com.elvero.app.data.models.Product
import com.elvero.app.data.models.ProductCategory
import com.elvero.app.data.models.SubscriptionRequest
import com.elvero.app.data.models.SupportContact
import com.elvero.app.data.models.TenantDataResponse
import com.elvero.app.data.models.TenantPaymentMethod
import com.elvero.app.data.models.TenantRegistrationRequest
import com.elvero.app.data.models.UploadImageResponse
import com.elvero.app.data.models.UserRegistrationRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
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

/**
 * Retrofit implements this at runtime inside ApiClient.getInstance, which builds a new
 * implementation whenever the session's base URL differs from the one used for the cached
 * implementation.
 */
interface ApiService {

    /**
     * Returns raw JSON; getSettingsMap expects a top-level object with a "data" array of rows
     * holding setting_key and setting_value, and it fails if that array is absent.
     */
    @GET("settings")
    suspend fun getSettings(): JsonElement

    /**
     * Uses the same path as getPaymentMethods but sends no Authorization header.
     */
    @GET("payment_methods")
    suspend fun getPublicPaymentMethods(): DataResponse<JsonElement>

    /**
     * Calls the same path as getSupports, without the token header.
     */
    @GET("supports")
    suspend fun getPublicSupports(): DataResponse<SupportContact>

    /**
     * Read as raw JSON, so the caller decides how to unpack the package list.
     */
    @GET("subscription_packages")
    suspend fun getSubscriptionPackages(): JsonElement

    /**
     * Tenant registration, user registration and login all reply with the same LoginResponse
     * shape.
     */
    @POST("tenants")
    suspend fun registerTenant(@Body request: TenantRegistrationRequest): LoginResponse

    @POST("users")
    suspend fun registerUser(@Body request: UserRegistrationRequest): LoginResponse

    @POST("login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * A null tenantId removes tenant_id from the URL entirely, because Retrofit skips null query
     * values, so the request carries no tenant filter.
     */
    @GET("users")
    suspend fun getUsers(
        @Query("tenant_id") tenantId: String?,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    /**
     * Retrofit URL-encodes the id before placing it into the path segment.
     */
    @GET("tenants/{id}")
    suspend fun getTenant(
        @Path("id") tenantId: String,
        @Header("Authorization") token: String
    ): TenantDataResponse

    @GET("product_categories")
    @JvmSuppressWildcards
    suspend fun getProductCategories(
        @Query("tenant_id") tenantId: String,
        @Header("Authorization") token: String
    ): DataResponse<ProductCategory>

    @POST("product_categories")
    suspend fun addProductCategory(
        @Header("Authorization") token: String,
        @Body category: ProductCategory
    ): DataResponse<ProductCategory>

    @PUT("product_categories/{id}")
    suspend fun updateProductCategory(
        @Path("id") categoryId: String,
        @Header("Authorization") token: String,
        @Body category: ProductCategory
    ): DataResponse<ProductCategory>

    @DELETE("product_categories/{id}")
    suspend fun deleteProductCategory(
        @Path("id") categoryId: String,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    @GET("products")
    @JvmSuppressWildcards
    suspend fun getProducts(
        @Query("tenant_id") tenantId: String,
        @Header("Authorization") token: String
    ): DataResponse<Product>

    @POST("products")
    suspend fun addProduct(
        @Header("Authorization") token: String,
        @Body product: Product
    ): DataResponse<Product>

    @PUT("products/{id}")
    suspend fun updateProduct(
        @Path("id") productId: String,
        @Header("Authorization") token: String,
        @Body product: Product
    ): DataResponse<Product>

    @DELETE("products/{id}")
    suspend fun deleteProduct(
        @Path("id") productId: String,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    /**
     * includeDeleted defaults to null, which leaves include_deleted off the query; true or false
     * is sent as the literal text "true" or "false".
     */
    @GET("orders")
    @JvmSuppressWildcards
    suspend fun getOrders(
        @Query("tenant_id") tenantId: String,
        @Header("Authorization") token: String,
        @Query("include_deleted") includeDeleted: Boolean? = null
    ): DataResponse<Order>

    @GET("customers")
    @JvmSuppressWildcards
    suspend fun getCustomers(
        @Query("tenant_id") tenantId: String,
        @Header("Authorization") token: String
    ): DataResponse<Customer>

    /**
     * Performs a partial update in which only the entries put into the map are serialised into the
     * body, with values of any type Gson can write.
     */
    @PUT("customers/{id}")
    suspend fun updateCustomer(
        @Path("id") customerId: String,
        @Header("Authorization") token: String,
        @Body updates: Map<String, @JvmSuppressWildcards Any?>
    ): DataResponse<JsonElement>

    @DELETE("customers/{id}")
    suspend fun deleteCustomer(
        @Path("id") customerId: String,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    /**
     * Unlike the other map bodies in this interface, the values here are declared non-null.
     */
    @PUT("users/{id}")
    suspend fun updateUser(
        @Path("id") userId: String,
        @Header("Authorization") token: String,
        @Body updates: Map<String, @JvmSuppressWildcards Any>
    ): DataResponse<JsonElement>

    @DELETE("users/{id}")
    suspend fun deleteUser(
        @Path("id") userId: String,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    @POST("orders")
    suspend fun addOrder(
        @Header("Authorization") token: String,
        @Body order: Order
    ): DataResponse<Order>

    @PUT("orders/{id}")
    suspend fun updateOrder(
        @Path("id") orderId: String,
        @Header("Authorization") token: String,
        @Body order: Map<String, @JvmSuppressWildcards Any?>
    ): DataResponse<Order>

    @DELETE("orders/{id}")
    suspend fun deleteOrder(
        @Path("id") orderId: String,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    @POST("order_chats")
    suspend fun sendOrderChat(
        @Header("Authorization") token: String,
        @Body chat: OrderChat
    ): DataResponse<OrderChat>

    /**
     * Filters chats by order_id, whereas getAllOrderChats calls the same path with no filter.
     */
    @GET("order_chats")
    @JvmSuppressWildcards
    suspend fun getOrderChats(
        @Query("order_id") orderId: String,
        @Header("Authorization") token: String
    ): DataResponse<OrderChat>

    @GET("order_chats")
    @JvmSuppressWildcards
    suspend fun getAllOrderChats(
        @Header("Authorization") token: String
    ): DataResponse<OrderChat>

    @PUT("tenants/{id}")
    @JvmSuppressWildcards
    suspend fun updateTenant(
        @Path("id") tenantId: String,
        @Header("Authorization") token: String,
        @Body updates: Map<String, Any?>
    ): TenantDataResponse

    @GET("payment_methods")
    suspend fun getPaymentMethods(@Header("Authorization") token: String): DataResponse<JsonElement>

    @POST("payment_methods")
    suspend fun addPaymentMethod(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): DataResponse<JsonElement>

    @PUT("payment_methods/{id}")
    suspend fun updatePaymentMethodEx(@Path("id") id: String, @Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): DataResponse<JsonElement>

    @DELETE("payment_methods/{id}")
    suspend fun deletePaymentMethodEx(@Path("id") id: String, @Header("Authorization") token: String): DataResponse<JsonElement>

    @POST("subscription_packages")
    suspend fun addSubscriptionPackage(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): DataResponse<JsonElement>

    @PUT("subscription_packages/{id}")
    suspend fun updateSubscriptionPackage(@Path("id") id: String, @Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): DataResponse<JsonElement>

    @DELETE("subscription_packages/{id}")
    suspend fun deleteSubscriptionPackage(@Path("id") id: String, @Header("Authorization") token: String): DataResponse<JsonElement>

    /**
     * tenantId is nullable, as in getUsers, and a null value omits tenant_id from the query.
     */
    @GET("subscription_requests")
    @JvmSuppressWildcards
    suspend fun getSubscriptionRequests(@Query("tenant_id") tenantId: String?, @Header("Authorization") token: String): DataResponse<JsonElement>

    @POST("subscription_requests")
    suspend fun addSubscriptionRequest(@Header("Authorization") token: String, @Body request: SubscriptionRequest): DataResponse<SubscriptionRequest>

    @PUT("subscription_requests/{id}")
    suspend fun updateSubscriptionRequest(@Path("id") id: String, @Header("Authorization") token: String, @Body updates: Map<String, @JvmSuppressWildcards Any?>): DataResponse<JsonElement>

    @GET("tenant_payment_methods")
    @JvmSuppressWildcards
    suspend fun getTenantPaymentMethods(@Query("tenant_id") tenantId: String, @Header("Authorization") token: String): DataResponse<TenantPaymentMethod>

    @POST("tenant_payment_methods")
    suspend fun addTenantPaymentMethod(@Header("Authorization") token: String, @Body method: TenantPaymentMethod): DataResponse<TenantPaymentMethod>

    @PUT("tenant_payment_methods/{id}")
    suspend fun updateTenantPaymentMethod(@Path("id") id: String, @Header("Authorization") token: String, @Body method: TenantPaymentMethod): DataResponse<TenantPaymentMethod>

    @DELETE("tenant_payment_methods/{id}")
    suspend fun deleteTenantPaymentMethod(@Path("id") id: String, @Header("Authorization") token: String): DataResponse<JsonElement>

    @GET("supports")
    suspend fun getSupports(@Header("Authorization") token: String): DataResponse<SupportContact>

    /**
     * Calls the same path as getOrders but sends no tenant_id filter, with the same
     * include_deleted handling.
     */
    @GET("orders")
    @JvmSuppressWildcards
    suspend fun getAllOrders(@Header("Authorization") token: String, @Query("include_deleted") includeDeleted: Boolean? = null): DataResponse<Order>

    @GET("tenants")
    suspend fun getAllTenants(@Header("Authorization") token: String): DataResponse<JsonElement>

    @Multipart
    @POST("upload_image")
    suspend fun uploadImage(
        @Part("tenant_id") tenantId: RequestBody,
        @Part("type") type: RequestBody,
        @Part image: MultipartBody.Part
    ): UploadImageResponse

    /**
     * Posts one caller-built map to the settings path that getSettings reads, and the reply comes
     * back as raw JSON.
     */
    @POST("settings")
    suspend fun saveSetting(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): JsonElement

    /**
     * Passes the body through as an untyped map and returns the reply as raw JSON for the caller
     * to interpret.
     */
    @POST("biteship_create_order")
    suspend fun createBiteshipOrder(@Header("Authorization") token: String, @Body request: Map<String, @JvmSuppressWildcards Any?>): JsonElement

    /**
     * Unlike most tenant-scoped reads in this interface, the tenant id goes into a path segment
     * rather than a tenant_id query parameter; addDeliveryTransaction below does the same.
     */
    @GET("delivery_transactions/{tenant_id}")
    @JvmSuppressWildcards
    suspend fun getDeliveryTransactions(@Path("tenant_id") tenantId: String, @Header("Authorization") token: String): JsonElement

    @POST("delivery_transactions/{tenant_id}")
    suspend fun addDeliveryTransaction(@Path("tenant_id") tenantId: String, @Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): JsonElement
    
    /**
     * A null tenantId drops the tenant_id filter, as in getUsers.
     */
    @GET("delivery_topup_requests")
    @JvmSuppressWildcards
    suspend fun getDeliveryTopupRequests(
        @Query("tenant_id") tenantId: String?,
        @Header("Authorization") token: String
    ): DataResponse<JsonElement>

    @POST("delivery_topup_requests")
    suspend fun addDeliveryTopupRequest(
        @Header("Authorization") token: String,
        @Body request: DeliveryTopupRequest
    ): DataResponse<JsonElement>

    /**
     * Sends a partial map of changes for the given request id, and the reply payload comes back as
     * untyped JSON.
     */
    @PUT("delivery_topup_requests/{id}")
    suspend fun updateDeliveryTopupStatus(
        @Path("id") id: String,
        @Header("Authorization") token: String,
        @Body updates: Map<String, @JvmSuppressWildcards Any?>
    ): DataResponse<JsonElement>
}
