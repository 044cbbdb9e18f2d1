/*
 * Profile screen, mine or another user's. It loads the profile through ProfileViewModel and shows
 * the header (avatar, name, @handle, verified mark, headline, bio, city, category, websites), the
 * connections count, the plan, the rating with its reviews and the services. On my own profile it
 * opens three bottom sheets (edit profile, add service, edit service) and shares the profile card;
 * on another's it shows ConnectButton, a chat button and a review form. Fixed UI pieces come from
 * ProfileScreenLambdas, and the snackbar and sheet actions from the builders in this
 * package.
 */
package com.dallalin.app.features.profile

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.domain.model.UserProfile
import com.dallalin.app.domain.model.UserService
import com.dallalin.app.features.connections.ConnectButton
import com.dallalin.app.ui.theme.DallaLinColors
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.launch

/**
 * Fixed background for the whole screen, passed to the Scaffold as its container colour rather
 * than taken from DallaLinColors.
 */
private val ProfileBackground = Color(0xFF141B2C)

/**
 * userId is the route argument: null, blank or "{userId}" shows my own profile.
 * onOpenConnections gets the shown profile's id, onOpenChat its user id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    userId: String?,
    onNavigateToPlanes: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onOpenConnections: (profileId: String) -> Unit,
    onOpenChat: (userId: String) -> Unit,
    onBack: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel(factory = ProfileViewModelFactory(LocalContext.current.applicationContext)),
) {
    // Every emission of the view model's state recomposes the screen, and all branches below (own
    // or other profile, loading, lists) read this one snapshot.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Coroutines launched here run snackbars and sheet hiding; they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Each sheet has its own state so hiding one cannot animate another; skipPartiallyExpanded
    // makes them open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val addServiceSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val editServiceSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showEditSheet by remember { mutableStateOf(false) }
    var showAddServiceSheet by remember { mutableStateOf(false) }
    // A non-null value both opens the edit-service sheet and names the service being edited, so
    // one variable holds visibility and target.
    var editingService by remember { mutableStateOf<UserService?>(null) }
    // A non-null URL shows the full-screen image dialog further down.
    var viewedImageUrl by remember { mutableStateOf<String?>(null) }

    // Keyed on userId, so the load runs once per argument value and again only when the route
    // argument changes, not on every recomposition.
    LaunchedEffect(userId) { viewModel.loadProfile(userId) }
    // showSnackbar suspends until the snackbar goes away, and only then is the error cleared.
    // Clearing changes the key back to null, so the same message arriving again later still shows.
    // A new error while one is showing cancels this run and restarts it with the new text.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }
    // ConnectButton works with profile ids, so my own profile id is looked up by my user id.
    val myProfileId by produceState<String?>(null, state.currentUserId) {
        // A blank current user id gives null without a query. runCatching turns any query or
        // decode failure into null, and firstOrNull gives null when no row matches. While the
        // value is null, the connect button stays hidden. The state restarts whenever
        // currentUserId changes.
        value = if (state.currentUserId.isBlank()) null else runCatching {
            // Reads the profiles table row whose user_id equals the signed-in user id and keeps
            // only the id of the first match.
            SupabaseProvider.client.from("profiles")
                .select { filter { eq("user_id", state.currentUserId) } }
                .decodeList<ProfileIdResult>().firstOrNull()?.id
        }.getOrNull()
    }

    // Copied into a local val so that, after the null check, the rest of the lambda can use it as
    // non-null; the delegated state property cannot be smart-cast.
    val profile = state.profile
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = ProfileBackground,
    ) { innerPadding ->
        if (profile == null) {
            // With no profile, the spinner shows only while loading. Otherwise the box stays
            // empty, and any error reaches the user only through the snackbar.
            Box(Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.Center) {
                if (state.isLoading) CircularProgressIndicator(color = DallaLinColors.Blue)
            }
            // Leaves the Scaffold content early so the list below is never built without a
            // profile.
            return@Scaffold
        }
        // The 12 dp spacing applies between every item, including each review and service row.
        LazyColumn(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The back arrow appears only on another user's profile, and the plans and settings
            // buttons only on mine. The weighted title takes the free width and pushes those
            // buttons to the right edge.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (!state.isMyProfile) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar", tint = Color.White)
                        }
                    }
                    Text("Perfil", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (state.isMyProfile) {
                        IconButton(onClick = onNavigateToPlanes, content = ProfileScreenLambdas.plansIcon)
                        IconButton(onClick = onNavigateToSettings, content = ProfileScreenLambdas.settingsIcon)
                    }
                }
            }
            item { ProfileHeader(profile, onOpenConnections) }
            if (state.isMyProfile) {
                item {
                    // The transparent container and zero content padding let the gradient bar fill
                    // the whole button, so the bar itself is the visible button.
                    Button(
                        onClick = { showEditSheet = true },
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(0.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        content = ProfileScreenLambdas.editProfileGradientBar,
                    )
                    // The builder is called right away to produce a suspend block, which then runs
                    // in the screen's scope, so sharing outlives the click handler.
                    TextButton(
                        onClick = { scope.launch(block = shareProfileCardOrReportError(context, profile, snackbarHostState)) },
                        content = ProfileScreenLambdas.shareIconAndLabel,
                    )
                }
            } else {
                item {
                    // ConnectButton appears only after my profile id has resolved. The chat button
                    // is always shown and uses profile.userId, while connecting uses profile.id.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        myProfileId?.let { ConnectButton(myProfileId = it, targetProfileId = profile.id) }
                        OutlinedButton(onClick = { onOpenChat(profile.userId) }) {
                            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, tint = Color.White)
                            Text(" Mensaje", color = Color.White)
                        }
                    }
                }
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The plan is shown by planType's name as it stands, with no translation.
                    Text("Plan ${profile.planType.name}", color = Color.White, modifier = Modifier.weight(1f))
                    if (state.isMyProfile) TextButton(onClick = onNavigateToPlanes, content = ProfileScreenLambdas.seePlansLabel)
                }
            }
            item {
                // With no rating data this reads "★ 0.0 (0 reseñas)". Otherwise the average is
                // rounded to one decimal, e.g. 3.96 gives "4.0", using the device locale's decimal
                // separator.
                val rating = state.rating
                Text(
                    "★ ${"%.1f".format(rating?.averageScore ?: 0f)} (${rating?.votesCount ?: 0} reseñas)",
                    color = DallaLinColors.Yellow,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The review block appears only on another user's profile. Once myReview exists it
            // replaces the form with a read-only row, so the form shows only until a review is
            // stored.
            if (!state.isMyProfile) {
                item {
                    val myReview = state.myReview
                    if (myReview != null) {
                        ReviewRow("Tu reseña", myReview.rating, myReview.comment)
                    } else {
                        ReviewForm(onSubmit = { stars, comment -> viewModel.submitReview(stars, comment) })
                    }
                }
            }
            // Review and service keys get different prefixes so ids from the two lists cannot
            // collide, because every key in one lazy list must be unique. A missing reviewer name
            // shows as "Usuario".
            items(state.reviews, key = { "review_${it.id}" }) { review ->
                ReviewRow(review.reviewerName ?: "Usuario", review.rating, review.comment)
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Servicios", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (state.isMyProfile) {
                        // A null maxServices means no limit. With a limit of 3 and 3 services
                        // already listed, the tap shows the limit snackbar instead of opening the
                        // add sheet.
                        TextButton(onClick = {
                            val limit = profile.planType.maxServices
                            if (limit != null && state.services.size >= limit) {
                                scope.launch(block = serviceLimitSnackbar(snackbarHostState, limit))
                            } else {
                                showAddServiceSheet = true
                            }
                        }) { Text("+ Agregar servicio", color = DallaLinColors.Blue) }
                    }
                }
            }
            items(state.services, key = { "service_${it.id}" }) { service ->
                ServiceCard(
                    service = service,
                    isMine = state.isMyProfile,
                    onOpenMedia = {
                        val url = service.mediaUrl ?: return@ServiceCard
                        if (service.mediaType == "DOCUMENT") {
                            // Services whose mediaType is exactly "DOCUMENT" are handed to another
                            // app as a PDF view intent. NEW_TASK lets the start go through the
                            // context, and the read-URI flag grants the viewer access to the URI.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                        } else {
                            // Any other media type opens in the in-app dialog below.
                            viewedImageUrl = url
                        }
                    },
                    onEdit = { editingService = service },
                    onDelete = {
                        viewModel.deleteService(service.id) { ok ->
                            if (ok) scope.launch(block = serviceDeletedSnackbar(snackbarHostState))
                        }
                    },
                )
            }
        }
    }

    // Both a dismiss request and the close button clear the URL, which removes the dialog.
    viewedImageUrl?.let { url ->
        Dialog(onDismissRequest = { viewedImageUrl = null }) {
            // Box stacks its children, so the close button is drawn over the image's top-right
            // corner. Fit keeps the whole image visible inside the dialog width.
            Box(Modifier.fillMaxWidth().background(Color.Black)) {
                AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                IconButton(onClick = { viewedImageUrl = null }, modifier = Modifier.align(Alignment.TopEnd), content = ProfileScreenLambdas.closeIcon)
            }
        }
    }

    // The profile check is needed because this part runs outside the Scaffold's early return. On a
    // failed save nothing is launched, so the sheet stays open. On success, invokeOnCompletion
    // clears the flag only after the snackbar-and-hide block finishes or is cancelled.
    if (showEditSheet && profile != null) {
        ModalBottomSheet(
            onDismissRequest = { showEditSheet = false },
            sheetState = sheetState,
            dragHandle = ProfileScreenLambdas.editProfileSheetDragHandle,
        ) {
            EditProfileForm(
                profile = profile,
                loading = state.isLoading,
                onSave = { updated, avatarUri ->
                    viewModel.updateProfile(context, updated, avatarUri) { ok ->
                        if (ok) scope.launch(block = saveChangesSnackbarAndHideSheet(snackbarHostState, sheetState))
                            .invokeOnCompletion { showEditSheet = false }
                    }
                },
                onCancel = {
                    scope.launch(block = hideSheet(sheetState)).invokeOnCompletion { showEditSheet = false }
                },
            )
        }
    }

    // The flag only becomes true through the limit check above, so the sheet opens only while the
    // service count is under the plan limit.
    if (showAddServiceSheet) {
        ModalBottomSheet(
            onDismissRequest = { showAddServiceSheet = false },
            sheetState = addServiceSheetState,
            dragHandle = ProfileScreenLambdas.addServiceSheetDragHandle,
        ) {
            // With a null service the form starts empty and hides the keep-media switch. The
            // fourth onSave argument is ignored here.
            ServiceForm(
                service = null,
                loading = state.isLoading,
                titleLabel = ProfileScreenLambdas.addServiceTitleLabel,
                descriptionLabel = ProfileScreenLambdas.addServiceDescriptionLabel,
                cancelContent = ProfileScreenLambdas.addServiceCancelLabel,
                saveContent = ProfileScreenLambdas.publishServiceLabel,
                onSave = { title, description, mediaUri, _ ->
                    viewModel.addService(context, title, description, mediaUri) { ok ->
                        if (ok) {
                            // On success the sheet is hidden and the flag cleared once the block
                            // completes. On failure the sheet stays open and only an error
                            // snackbar is shown.
                            scope.launch(block = servicePublishedSnackbarAndHideAddSheet(snackbarHostState, addServiceSheetState))
                                .invokeOnCompletion { showAddServiceSheet = false }
                        } else {
                            scope.launch(block = serviceCreateErrorSnackbar(snackbarHostState, viewModel))
                        }
                    }
                },
                onCancel = {
                    scope.launch(block = hideAddServiceSheet(addServiceSheetState)).invokeOnCompletion { showAddServiceSheet = false }
                },
            )
        }
    }

    // When editingService becomes null, the sheet and its form leave composition. Opening another
    // service later builds fresh form state from that service.
    editingService?.let { service ->
        ModalBottomSheet(
            onDismissRequest = { editingService = null },
            sheetState = editServiceSheetState,
            dragHandle = ProfileScreenLambdas.editServiceSheetDragHandle,
        ) {
            // Here saveContent is an inline lambda, and success calls the suspend function
            // directly inside launch rather than through a block builder.
            ServiceForm(
                service = service,
                loading = state.isLoading,
                titleLabel = ProfileScreenLambdas.editServiceTitleLabel,
                descriptionLabel = ProfileScreenLambdas.editServiceDescriptionLabel,
                cancelContent = ProfileScreenLambdas.editServiceCancelLabel,
                saveContent = { Text("Guardar cambios", color = Color.White) },
                onSave = { title, description, mediaUri, keepExistingMedia ->
                    viewModel.updateService(context, service.id, title, description, mediaUri, keepExistingMedia) { ok ->
                        if (ok) scope.launch { showServiceUpdatedAndHideSheet(snackbarHostState, editServiceSheetState) }
                            .invokeOnCompletion { editingService = null }
                    }
                },
                onCancel = {
                    scope.launch(block = hideEditServiceSheet(editServiceSheetState)).invokeOnCompletion { editingService = null }
                },
            )
        }
    }
}

@Composable
private fun Avatar(url: String?, name: String, size: Int) {
    // The clip is applied before the background, so the placeholder colour and the image are both
    // cut to a circle.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(DallaLinColors.DarkBlue),
        contentAlignment = Alignment.Center,
    ) {
        // With no usable URL, the first letter of the name is shown in upper case at half the
        // avatar size, e.g. size 88 gives 44 sp text. An empty name shows an empty text.
        if (url.isNullOrBlank()) {
            Text(name.take(1).uppercase(), color = Color.White, fontSize = (size / 2).sp, fontWeight = FontWeight.Bold)
        } else {
            AsyncImage(model = url, contentDescription = "Foto de perfil", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun ProfileHeader(profile: UserProfile, onOpenConnections: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header avatar is 88 dp; the edit form reuses Avatar at 72 dp.
        Avatar(profile.avatarUrl, profile.displayName, 88)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(profile.displayName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (profile.isVerified) {
                Icon(Icons.Filled.Verified, contentDescription = "Verificado", tint = DallaLinColors.Blue, modifier = Modifier.padding(start = 6.dp).size(18.dp))
            }
        }
        profile.handle?.let { Text("@$it", color = DallaLinColors.TextSecondary) }
        // listOfNotNull drops only nulls, so headline, bio, city and category are shown even when
        // blank. Only the website list below also filters out blank strings.
        listOfNotNull(profile.headline, profile.bio).forEach { Text(it, color = Color.White) }
        listOfNotNull(profile.city, profile.category).forEach { Text(it, color = DallaLinColors.TextSecondary, fontSize = 13.sp) }
        listOfNotNull(profile.website, profile.website1, profile.website2, profile.website3, profile.website4)
            .filter { it.isNotBlank() }
            .forEach { Text(it, color = DallaLinColors.Blue, fontSize = 13.sp) }
        // Tapping the count passes the shown profile's id, not its user id, to the connections
        // route.
        Text(
            "${profile.connectionsCount} conexiones",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { onOpenConnections(profile.id) },
        )
    }
}

/**
 * A null onSelect makes the stars read-only.
 */
@Composable
private fun Stars(rating: Int, onSelect: ((Int) -> Unit)? = null) {
    Row {
        (1..5).forEach { star ->
            Icon(
                Icons.Filled.Star,
                contentDescription = "$star estrellas",
                tint = if (star <= rating) DallaLinColors.Yellow else Color.Gray,
                modifier = Modifier.size(22.dp).let { m -> onSelect?.let { m.clickable { it(star) } } ?: m },
            )
        }
    }
}

@Composable
private fun ReviewRow(author: String, rating: Int, comment: String?) {
    Column {
        Text(author, color = Color.White, fontWeight = FontWeight.SemiBold)
        Stars(rating)
        // The comment line is shown only when it is neither null nor blank.
        comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = DallaLinColors.TextSecondary) }
    }
}

@Composable
private fun ReviewForm(onSubmit: (Int, String) -> Unit) {
    // The form starts at 5 stars with an empty comment. Submitting does not reset either value;
    // the form is replaced only once the view model stores the review.
    var stars by remember { mutableIntStateOf(5) }
    var comment by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Deja tu reseña", color = Color.White, fontWeight = FontWeight.SemiBold)
        Stars(stars) { stars = it }
        OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Comentario") }, modifier = Modifier.fillMaxWidth())
        // Submits whatever is current, including an empty comment.
        Button(onClick = { onSubmit(stars, comment) }) { Text("Enviar reseña") }
    }
}

@Composable
private fun ServiceCard(
    service: UserService,
    isMine: Boolean,
    onOpenMedia: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The clip comes before the background and padding, so the card colour is cut to rounded
    // corners and the padding stays inside it.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DallaLinColors.CardBackground).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(service.title, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (isMine) {
                IconButton(onClick = onEdit, content = ProfileScreenLambdas.editServiceIcon)
                IconButton(onClick = onDelete, content = ProfileScreenLambdas.deleteServiceIcon)
            }
        }
        Text(service.description, color = DallaLinColors.TextSecondary)
        if (service.mediaUrl != null) {
            // This branch matches the screen's open-media handler: "DOCUMENT" gives the tappable
            // PDF row, and anything else is treated as an image.
            if (service.mediaType == "DOCUMENT") {
                Box(Modifier.fillMaxWidth().clickable(onClick = onOpenMedia)) { ProfileScreenLambdas.pdfDocumentRow() }
            } else {
                // The top padding comes before the clip and clickable, so the 8 dp gap sits
                // outside the rounded, tappable image area.
                AsyncImage(
                    model = service.mediaUrl,
                    contentDescription = service.title,
                    modifier = Modifier.fillMaxWidth().height(180.dp).padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenMedia),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun EditProfileForm(
    profile: UserProfile,
    loading: Boolean,
    onSave: (UserProfile, Uri?) -> Unit,
    onCancel: () -> Unit,
) {
    // Label and value of each editable field, in the order the form shows them.
    val fields = remember {
        // The order here must match the indexes used on save, where v[0] is the name through v[6]
        // the website. The state is remembered without a key, so it is read from the profile only
        // when the sheet enters composition.
        listOf(
            "Nombre" to profile.displayName, "Usuario" to profile.handle, "Titular" to profile.headline,
            "Biografía" to profile.bio, "Ciudad" to profile.city, "Categoría" to profile.category,
            "Sitio web" to profile.website,
        ).map { (label, value) -> label to mutableStateOf(value.orEmpty()) }
    }
    // Holds a newly picked avatar only. Cancelling the picker returns null, which keeps any
    // earlier pick.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) avatarUri = uri }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole avatar row opens the image picker, not only the camera icon.
        Row(Modifier.clickable { pickAvatar.launch("image/*") }, verticalAlignment = Alignment.Bottom) {
            // A picked image is previewed in place of the stored avatar before anything is
            // uploaded.
            if (avatarUri != null) {
                AsyncImage(model = avatarUri, contentDescription = "Foto de perfil", modifier = Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Avatar(profile.avatarUrl, profile.displayName, 72)
            }
            ProfileScreenLambdas.changePhotoIcon()
        }
        fields.forEach { (label, value) ->
            OutlinedTextField(value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel, content = ProfileScreenLambdas.editProfileCancelLabel)
            // Save is disabled while the view model reports loading, so a second tap cannot send
            // another update meanwhile. Blank fields become null, and a blank name falls back to
            // the existing name; e.g. clearing the city saves city as null.
            Button(
                enabled = !loading,
                onClick = {
                    val v = fields.map { it.second.value.ifBlank { null } }
                    onSave(
                        profile.copy(
                            displayName = v[0] ?: profile.displayName, handle = v[1], headline = v[2], bio = v[3],
                            city = v[4], category = v[5], website = v[6],
                        ),
                        avatarUri,
                    )
                },
            ) { Text("Guardar cambios") }
        }
    }
}

/**
 * Add-service form when service is null, edit-service form otherwise (with the keep-media toggle).
 */
@Composable
private fun ServiceForm(
    service: UserService?,
    loading: Boolean,
    titleLabel: @Composable () -> Unit,
    descriptionLabel: @Composable () -> Unit,
    cancelContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    saveContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onSave: (title: String, description: String, mediaUri: Uri?, keepExistingMedia: Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // State is remembered without keys; the edit sheet gets fresh values because it leaves
    // composition when closed.
    var title by remember { mutableStateOf(service?.title.orEmpty()) }
    var description by remember { mutableStateOf(service?.description.orEmpty()) }
    var mediaUri by remember { mutableStateOf<Uri?>(null) }
    // Starts true only when the edited service already has media. In the add form it stays false,
    // because the switch is never shown there.
    var keepExistingMedia by remember { mutableStateOf(service?.mediaUrl != null) }
    // OpenDocument takes a list of MIME types. A cancelled pick returns null and keeps any
    // previous choice.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) mediaUri = uri }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = title, onValueChange = { title = it }, label = titleLabel, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = description, onValueChange = { description = it }, label = descriptionLabel, modifier = Modifier.fillMaxWidth())
        // The keep-media switch appears only when there is existing media to keep.
        if (service?.mediaUrl != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Conservar archivo actual", color = Color.White, modifier = Modifier.weight(1f))
                Switch(checked = keepExistingMedia, onCheckedChange = { keepExistingMedia = it })
            }
        }
        TextButton(onClick = { pickMedia.launch(arrayOf("image/png", "image/webp", "image/jpeg", "application/pdf")) }) {
            // The label shows only whether a file is picked, not which one.
            Text(if (mediaUri == null) "Adjuntar imagen o PDF" else "Archivo seleccionado", color = DallaLinColors.Blue)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onCancel, content = cancelContent)
            // Title and description are passed exactly as typed, and the button stays disabled
            // while loading.
            Button(
                enabled = !loading,
                onClick = { onSave(title, description, mediaUri, keepExistingMedia) },
                colors = ButtonDefaults.buttonColors(containerColor = DallaLinColors.Blue),
                content = saveContent,
            )
        }
    }
}
