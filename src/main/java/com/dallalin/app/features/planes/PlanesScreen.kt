/*
 * Shows a subscription plan picker: a fixed list of three plan descriptions is drawn as cards, and
 * each card is merged at draw time with the store products, current plan and purchase flag from
 * the view model's state. PlanesScreen collects that state, shows any pending message in a
 * snackbar and then clears it, and lays out one PlanCard per plan between an intro line and a
 * footnote. A card's buy action finds the product whose planType matches its plan and passes its
 * plan, with the hosting Activity, to viewModel.onBuyClicked. While any purchase is in progress
 * every buy button is disabled, so this screen can start only one purchase at a time.
 */
package com.dallalin.app.features.planes

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallalin.app.domain.model.PlanType
import com.dallalin.app.ui.components.responsiveHorizontalPadding
import com.dallalin.app.ui.theme.DallaLinColors

/**
 * Static card content, in display order. fallbackPrice and period are shown when state has no
 * product with the same planType, and INITIAL always uses them. Only PRO sets isPopular, which
 * gives it the colored border, the badge and a filled button.
 */
private val DefaultPlans = listOf(
    PlanOption(
        planType = PlanType.INITIAL,
        title = "Plan Inicial",
        fallbackPrice = "Gratis",
        period = "para siempre",
        features = listOf(
            "Radar con alcance corto (1 km)",
            "Pin estándar en el mapa",
            "Aparición orgánica en búsquedas",
            "1 servicio activo",
            "Perfil básico, valoraciones y chat"
        ),
        emoji = "🌱",
        color = DallaLinColors.TextSecondary
    ),
    PlanOption(
        planType = PlanType.PRO,
        title = "Radar Pro",
        fallbackPrice = "US$ 6,99",
        period = "al mes",
        features = listOf(
            "Todos los beneficios del plan gratuito",
            "Hasta 5 servicios activos",
            "Marcador distintivo en el mapa",
            "Prioridad sobre el plan gratuito en búsquedas",
            "Perfil profesional ampliado con enlaces externos",
            "Insignia Profesional Verificado"
        ),
        isPopular = true,
        emoji = "🚀",
        color = DallaLinColors.Blue
    ),
    PlanOption(
        planType = PlanType.ELITE,
        title = "Radar Elite",
        fallbackPrice = "US$ 14,99",
        period = "al mes",
        features = listOf(
            "Todos los beneficios PRO",
            "Hasta 15 servicios activos",
            "Marcador premium con tu foto o logo en el mapa",
            "Fijado en el TOP de tu categoría",
            "Mayor exposición comercial controlada",
            "1 promoción destacada activa"
        ),
        emoji = "👑",
        color = DallaLinColors.Yellow
    )
)

@Composable
fun PlanesScreen(
    viewModel: PlanesViewModel,
    onBack: () -> Unit
) {
    val horizontalPadding = responsiveHorizontalPadding()
    // The screen recomposes on every emission of the state flow, so prices, the current plan and
    // the purchasing flag stay in step with the view model.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // This can be null when no Activity is found in the context chain, and then a buy tap does
    // nothing.
    val activity = context.findActivity()

    // Mostrar el mensaje pendiente y marcarlo como consumido.
    LaunchedEffect(state.message) {
        // The effect is keyed on the message, so it runs again only when the text changes.
        // showSnackbar suspends until the snackbar is dismissed, so consumeMessage runs after it
        // has been seen. If a different message arrives first, the effect is cancelled and
        // restarted with the new one.
        state.message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Planes Disponibles") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = DallaLinColors.DarkNavy,
                    titleContentColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = DallaLinColors.DarkNavy
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .widthIn(max = 760.dp)
                .padding(horizontal = horizontalPadding),
            contentPadding = PaddingValues(top = 10.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            item {
                Text(
                    text = "Elige el nivel de visibilidad que mejor se adapte a tu negocio.",
                    color = DallaLinColors.TextSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // The product lookup runs inside onBuy, so it reads the products in state at tap time.
            // If no product matches yet, or there is no Activity, the tap is silently ignored.
            items(DefaultPlans.size) { idx ->
                PlanCard(
                    plan = DefaultPlans[idx],
                    state = state,
                    onBuy = {
                        val ui = state.products.firstOrNull { it.planType == DefaultPlans[idx].planType }
                        if (ui != null && activity != null) {
                            // The product and Activity are passed on, and the purchase flow itself
                            // is left to the view model.
                            viewModel.onBuyClicked(activity, ui.planType)
                        }
                    }
                )
            }

            item {
                Text(
                    text = "* El pago de la suscripción se procesa a través de Google Play. " +
                        "Si no debieras tener suscripción, renueva la de DallaLin (no la de Google Play).",
                    color = DallaLinColors.TextSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
        }
    }
}

/**
 * Draws one plan and derives everything from the plan plus the shared state: which price and
 * period text to show, the button label, and whether the button can be pressed. It does not hold
 * state of its own, so a new PlanesState redraws it from scratch.
 */
@Composable
fun PlanCard(
    plan: PlanOption,
    state: PlanesState,
    onBuy: () -> Unit
) {
    val borderColor = if (plan.isPopular) plan.color else Color.Transparent
    // A plan whose planType equals state.currentPlan is marked as current, and that takes priority
    // over every other label.
    val isCurrent = plan.planType == state.currentPlan
    val isFree = plan.planType == PlanType.INITIAL
    // The product is null while products are not loaded, or when the store returned nothing for
    // this plan type.
    val ui = state.products.firstOrNull { it.planType == plan.planType }
    val isPurchasing = state.purchasing == plan.planType

    // Precio del producto (si está disponible); si no, el de respaldo.
    val displayPrice = when {
        // The free plan always shows its fixed text, for example "Gratis", even if a product with
        // type INITIAL exists.
        isFree -> plan.fallbackPrice
        ui != null -> ui.priceText
        else -> plan.fallbackPrice
    }
    // The store's periodText is used only when a product exists and its periodText is non-null.
    // For example, a PRO product with a null periodText still shows "al mes".
    val displayPeriod = if (isFree || ui == null) plan.period else ui.periodText ?: plan.period

    // The order of these checks decides the label: a current free plan reads "Plan Actual", not
    // "Plan gratuito". "Procesando…" appears only on the card whose plan is being bought.
    val buttonText = when {
        isCurrent -> "Plan Actual"
        isFree -> "Plan gratuito"
        isPurchasing -> "Procesando…"
        else -> "Suscribirme"
    }
    // The last check disables every card during any purchase. While ELITE is being bought, the PRO
    // card still reads "Suscribirme", but its button is disabled because purchasing is not null.
    val buttonEnabled = !isCurrent && !isFree && !isPurchasing && state.purchasing == null

    // The border uses the same 24 dp shape as the card. It stays transparent on non-popular plans
    // so all cards keep the same size.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, borderColor, RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = DallaLinColors.CardBackground)
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            // The badge is tinted with the plan color, and its dark text matches the screen
            // background.
            if (plan.isPopular) {
                Surface(
                    modifier = Modifier.padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = plan.color
                ) {
                    Text(
                        text = "MÁS POPULAR",
                        color = DallaLinColors.DarkNavy,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }

            // The title and price column sits on the left and the emoji badge on the right, with
            // both centered vertically.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(plan.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.Bottom) {
                        // The price is the largest text on the card and takes the plan color,
                        // while the period sits next to it aligned to the bottom.
                        Text(displayPrice, color = plan.color, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            displayPeriod,
                            color = DallaLinColors.TextSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                    }
                }
                // Badge del emoji del plan
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(plan.color.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(plan.emoji, fontSize = 24.sp)
                }
            }

            Divider(
                modifier = Modifier.padding(vertical = 20.dp),
                color = DallaLinColors.LightNavy
            )

            // Each feature string becomes its own row with a check icon in the plan color.
            plan.features.forEach { feature ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(vertical = 4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = plan.color,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(feature, color = DallaLinColors.TextSecondary, fontSize = 15.sp)
                }
            }

            Spacer(Modifier.height(24.dp))

            // A disabled button keeps the plan color, faded, only on the current plan. Free or
            // busy plans fall back to a faded lightNavy. onBuy is called only when buttonEnabled
            // is true.
            Button(
                onClick = { if (buttonEnabled) onBuy() },
                modifier = Modifier.fillMaxWidth(),
                enabled = buttonEnabled,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (plan.isPopular) plan.color else DallaLinColors.LightNavy,
                    disabledContainerColor = if (isCurrent) plan.color.copy(alpha = 0.35f)
                        else DallaLinColors.LightNavy.copy(alpha = 0.5f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f)
                ),
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                Text(
                    text = buttonText,
                    color = when {
                        // The dark text is needed only when the button is filled with the plan
                        // color, that is, on a popular plan that is enabled. All other states use
                        // white on a navy or faded container.
                        plan.isPopular && buttonEnabled -> DallaLinColors.DarkNavy
                        else -> Color.White
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The function follows baseContext through nested ContextWrappers until it reaches an Activity. It
 * returns null if the chain ends at a context that is neither.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
