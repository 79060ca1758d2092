/*
 * Declares the suspend HTTP contract that Retrofit turns into a client, where each method names a
 * verb and path and its parameters fill path segments, query strings, headers, JSON bodies or
 * multipart parts. Calls share no state here, so they can be made in any order the server accepts.
 * The file download methods marked streaming hand back an unbuffered ResponseBody, which the
 * caller must read and close. The upload and transition methods take a caller-supplied
 * Idempotency-Key header. Three paths start with a slash and the rest are relative.
 */
package ca.braladex.crm.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The typed Retrofit contract for the CRM API.
 */
interface BralaDexApi {

    @POST("auth/login")
    suspend fun login(@Body body: Credentials): SessionDto

    /**
     * With a Unit return type, Retrofit sends the refresh body and discards whatever the server
     * answers.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: RefreshRequest)

    @GET("auth/me")
    suspend fun me(): MeDto

    // Reminders.
    @POST("reminders")
    suspend fun remind(@Body body: ReminderRequest): ReminderResult

    // Registers this device.
    @POST("devices")
    suspend fun registerDevice(@Body body: DeviceRegistration)

    // Lookup lists. Params are URL-encoded by Retrofit, so diacritics and
    // spaces just work.
    @GET("/deals")
    suspend fun deals(
        @Query("query") query: String = "",
        @Query("scope") scope: String = "open",
    ): DealsDto

    /**
     * The leading slash makes Retrofit resolve this path against the host root rather than under
     * any path in the base URL. The same applies to the deals and approvals lookups.
     */
    @GET("/requests")
    suspend fun requests(
        @Query("query") query: String = "",
        @Query("scope") scope: String = "open",
    ): RequestListDto

    /**
     * The empty default is still sent as query= because Retrofit drops only null query values, so
     * a bare call lists without a filter term.
     */
    @GET("nominees")
    suspend fun nominees(@Query("query") query: String = ""): NomineeListDto

    @GET("dealers")
    suspend fun dealers(@Query("query") query: String = ""): DealerListDto

    @GET("clients")
    suspend fun clients(@Query("query") query: String = ""): ClientListDto

    @GET("nominees/{id}")
    suspend fun nominee(@Path("id") id: String): NomineeCardResponse

    @GET("dealers/{id}")
    suspend fun dealer(@Path("id") id: String): DealerCardResponse

    @GET("clients/{id}")
    suspend fun client(@Path("id") id: String): ClientCardResponse

    /**
     * Retrofit URL-encodes path values, so a kind or id containing a slash stays one segment. The
     * server answers with the resulting notes rather than the single new note.
     */
    @POST("contacts/{kind}/{id}/notes")
    suspend fun addContactNote(
        @Path("kind") kind: String,
        @Path("id") id: String,
        @Body body: NewNote,
    ): NotesDto

    // Quick contact tags.
    @PUT("contacts/{kind}/{id}/tags/{tag}")
    suspend fun setContactTag(
        @Path("kind") kind: String,
        @Path("id") id: String,
        @Path("tag") tag: String,
        @Body body: TagSwitch,
    ): TagsDto

    @GET("offers/{id}")
    suspend fun offer(@Path("id") id: String): OfferDto

    // File preview at the requested width.
    @GET("files/{id}")
    suspend fun filePreview(
        @Path("id") id: String,
        @Query("w") width: Int,
    ): ResponseBody

    // Full file bytes, streamed.
    @GET("files/{id}")
    @Streaming
    suspend fun fileBytes(@Path("id") id: String): ResponseBody

    // A single rendered page of a multi-page file.
    @GET("files/{id}/pages/{page}")
    @Streaming
    suspend fun filePage(
        @Path("id") id: String,
        @Path("page") page: Int,
    ): ResponseBody

    // Multipart file upload.
    @Multipart
    @POST("files")
    suspend fun uploadFile(
        @Header("Idempotency-Key") key: String,
        @Part file: MultipartBody.Part,
        @Part("entityKind") entityKind: RequestBody,
        @Part("entityId") entityId: RequestBody,
        @Part("kind") kind: RequestBody,
        @Part("dealState") dealState: RequestBody?,
        @Part("visibility") visibility: RequestBody,
    ): UploadedFileDto

    /**
     * The multipart upload above omits the dealState part entirely when it is null, because
     * Retrofit skips null parts.
     */
    @GET("failure-reasons")
    suspend fun failureReasons(): FailureReasonsDto

    @POST("requests")
    suspend fun createRequest(@Body body: NewRequest): IntakeResultDto

    @POST("offers")
    suspend fun createOffer(@Body body: NewOffer): CreatedOffer

    @POST("stock")
    suspend fun createStock(@Body body: NewStock): CreatedStock

    @POST("dealers")
    suspend fun createDealer(@Body body: NewDealer): CreatedDealer

    // People administration.
    @POST("admin/people")
    suspend fun createPerson(@Body body: NewPersonBody): CreatedPerson

    /**
     * The id selects the person in the path, and the request body carries the permissions to store
     * for them.
     */
    @PUT("admin/people/{id}/permissions")
    suspend fun savePermissions(
        @Path("id") id: String,
        @Body body: PermissionsRequest,
    ): PermissionsResult

    @PUT("admin/people/{id}/active")
    suspend fun setPersonActive(
        @Path("id") id: String,
        @Body body: ActiveRequest,
    ): ActiveResult

    @GET("admin/people")
    suspend fun adminPeople(): AdminViewDto

    // Vehicle catalogue.
    @GET("catalog/vehicles")
    suspend fun catalogue(): CatalogueDto

    // Today's records.
    @GET("today")
    suspend fun today(): TodayDto

    // Deal ledger + typed transitions.
    @GET("deals/{id}")
    suspend fun deal(@Path("id") id: String): DealCardDto

    /**
     * One method serves every entity whose route ends in transitions. For example, entity "deals"
     * and id "42" post to deals/42/transitions. The caller supplies a new key per logical
     * transition.
     */
    @POST("{entity}/{id}/transitions")
    suspend fun applyTransition(
        @Path("entity") entity: String,
        @Path("id") id: String,
        @Header("Idempotency-Key") key: String,
        @Body body: TransitionRequest,
    ): TransitionResultDto

    /**
     * This reads the same route with GET, so the entity and id strings must match those later
     * passed to applyTransition.
     */
    @GET("{entity}/{id}/transitions")
    suspend fun transitions(
        @Path("entity") entity: String,
        @Path("id") id: String,
    ): AvailableDto

    // File masks.
    @GET("files/{id}/masks")
    suspend fun masks(@Path("id") id: String): MasksDto

    /**
     * The save returns the same MasksDto type as the read, so a caller can replace its local masks
     * with the reply.
     */
    @PUT("files/{id}/masks")
    suspend fun saveMasks(
        @Path("id") id: String,
        @Body body: MasksRequest,
    ): MasksDto

    // Deal comments and history.
    @GET("deals/{id}/comments")
    suspend fun dealComments(@Path("id") id: String): List<CommentDto>

    @GET("deals/{id}/history")
    suspend fun dealHistory(@Path("id") id: String): List<HistoryEntryDto>

    /**
     * The server echoes back the created comment as a single CommentDto, matching one element of
     * the list from dealComments.
     */
    @POST("deals/{id}/comments")
    suspend fun addComment(
        @Path("id") id: String,
        @Body body: NewComment,
    ): CommentDto

    // Global control surface.
    @GET("control")
    suspend fun control(@Query("scope") scope: String = "all"): ControlDto

    // Global approval inbox.
    @GET("/approvals")
    suspend fun approvals(): ApprovalsDto

    // Offer queues, composition and delivery.
    @GET("pricing")
    suspend fun pricing(): OfferQueueDto

    /**
     * This shares OfferQueueDto with pricing, so one queue renderer can display either list.
     */
    @GET("to-send")
    suspend fun toSend(): OfferQueueDto

    @PUT("offers/{id}/composition")
    suspend fun saveComposition(
        @Path("id") id: String,
        @Body body: CompositionRequest,
    ): CompositionSaved

    @PUT("deals/{id}/delivery")
    suspend fun recordDelivery(
        @Path("id") id: String,
        @Body body: DeliveryRequest,
    ): DeliveryResult

    /**
     * Like permissions and active state, the department update is a PUT keyed by person id under
     * admin/people.
     */
    @PUT("admin/people/{id}/department")
    suspend fun saveDepartment(
        @Path("id") id: String,
        @Body body: DepartmentRequest,
    ): DepartmentResult
}
