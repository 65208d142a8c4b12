package com.garvimex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.Radius
import com.garvimex.theme.localThemeIsDark
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.product_eclerk_m_2pt
import norvonix.common.generated.resources.product_eclerk_m_2pt_g2_120_b_k
import norvonix.common.generated.resources.product_eclerk_m_2pt_hp
import norvonix.common.generated.resources.product_eclerk_m_cryo
import norvonix.common.generated.resources.product_eclerk_m_k
import norvonix.common.generated.resources.product_eclerk_m_k_hp
import norvonix.common.generated.resources.product_eclerk_m_kit
import norvonix.common.generated.resources.product_eclerk_m_pt_hp
import norvonix.common.generated.resources.product_eclerk_m_rht
import norvonix.common.generated.resources.product_eclerk_m_rhtp
import norvonix.common.generated.resources.product_eclerk_m_t
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Catalog card from keys: title, description, measured quantities (in [ProductCardData.note])
 * and four specs: channels, range, memory, accuracy.
 */
private fun productCard(
    lang: AppLanguage,
    title: TrKey,
    description: TrKey,
    params: TrKey,
    channels: TrKey,
    range: TrKey,
    memory: TrKey,
    accuracy: TrKey,
    imageRes: DrawableResource,
): ProductCardData = ProductCardData(
    title = I18n.string(lang, title),
    description = I18n.string(lang, description),
    specs = listOf(
        ProductSpec(I18n.string(lang, TrKey.OUR_DEVICES_SPEC_CHANNELS), I18n.string(lang, channels)),
        ProductSpec(I18n.string(lang, TrKey.OUR_DEVICES_SPEC_RANGE), I18n.string(lang, range)),
        ProductSpec(I18n.string(lang, TrKey.OUR_DEVICES_SPEC_MEMORY), I18n.string(lang, memory)),
        ProductSpec(I18n.string(lang, TrKey.OUR_DEVICES_SPEC_ACCURACY), I18n.string(lang, accuracy)),
    ),
    note = I18n.string(lang, params),
    imageRes = imageRes,
)

/** Logger models in on-screen order (two per row). */
private fun ourDevicesCatalog(lang: AppLanguage): List<ProductCardData> = listOf(
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_T, TrKey.OUR_DEVICES_DESC_T, TrKey.OUR_DEVICES_PARAMS_TEMP,
        TrKey.OUR_DEVICES_VAL_CH_1, TrKey.OUR_DEVICES_VAL_RANGE_T, TrKey.OUR_DEVICES_VAL_MEM_520K, TrKey.OUR_DEVICES_VAL_ACC_T,
        Res.drawable.product_eclerk_m_t,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_RHT, TrKey.OUR_DEVICES_DESC_RHT, TrKey.OUR_DEVICES_PARAMS_TEMP_HUM,
        TrKey.OUR_DEVICES_VAL_CH_2, TrKey.OUR_DEVICES_VAL_RANGE_RHT, TrKey.OUR_DEVICES_VAL_MEM_260K_CH, TrKey.OUR_DEVICES_VAL_ACC_RHT,
        Res.drawable.product_eclerk_m_rht,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_2PT, TrKey.OUR_DEVICES_DESC_2PT, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_2, TrKey.OUR_DEVICES_VAL_RANGE_2PT, TrKey.OUR_DEVICES_VAL_MEM_260K_CH, TrKey.OUR_DEVICES_VAL_ACC_2PT_FROM,
        Res.drawable.product_eclerk_m_2pt,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_K, TrKey.OUR_DEVICES_DESC_K, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_1_2, TrKey.OUR_DEVICES_VAL_RANGE_K, TrKey.OUR_DEVICES_VAL_MEM_500K, TrKey.OUR_DEVICES_VAL_ACC_K,
        Res.drawable.product_eclerk_m_k,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_2PT_G2, TrKey.OUR_DEVICES_DESC_2PT_G2, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_2, TrKey.OUR_DEVICES_VAL_RANGE_2PT, TrKey.OUR_DEVICES_VAL_MEM_260K_CH, TrKey.OUR_DEVICES_VAL_ACC_2PT_FROM,
        Res.drawable.product_eclerk_m_2pt_g2_120_b_k,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_2PT_HP, TrKey.OUR_DEVICES_DESC_2PT_HP, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_2, TrKey.OUR_DEVICES_VAL_RANGE_2PT, TrKey.OUR_DEVICES_VAL_MEM_260K_CH, TrKey.OUR_DEVICES_VAL_ACC_2PT,
        Res.drawable.product_eclerk_m_2pt_hp,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_KIT, TrKey.OUR_DEVICES_DESC_KIT, TrKey.OUR_DEVICES_PARAMS_TEMP,
        TrKey.OUR_DEVICES_VAL_CH_1, TrKey.OUR_DEVICES_VAL_RANGE_T, TrKey.OUR_DEVICES_VAL_MEM_520K, TrKey.OUR_DEVICES_VAL_ACC_T,
        Res.drawable.product_eclerk_m_kit,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_K_HP, TrKey.OUR_DEVICES_DESC_K_HP, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_1_2, TrKey.OUR_DEVICES_VAL_RANGE_K, TrKey.OUR_DEVICES_VAL_MEM_500K, TrKey.OUR_DEVICES_VAL_ACC_K,
        Res.drawable.product_eclerk_m_k_hp,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_PT_HP, TrKey.OUR_DEVICES_DESC_PT_HP, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_1, TrKey.OUR_DEVICES_VAL_RANGE_PT_HP, TrKey.OUR_DEVICES_VAL_MEM_500K, TrKey.OUR_DEVICES_VAL_ACC_PT_HP,
        Res.drawable.product_eclerk_m_pt_hp,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_RHTP, TrKey.OUR_DEVICES_DESC_RHTP, TrKey.OUR_DEVICES_PARAMS_TEMP_HUM_ATM,
        TrKey.OUR_DEVICES_VAL_CH_3, TrKey.OUR_DEVICES_VAL_RANGE_RHTP, TrKey.OUR_DEVICES_VAL_MEM_170K_CH, TrKey.OUR_DEVICES_VAL_ACC_RHTP,
        Res.drawable.product_eclerk_m_rhtp,
    ),
    productCard(
        lang, TrKey.OUR_DEVICES_TITLE_CRYO, TrKey.OUR_DEVICES_DESC_CRYO, TrKey.OUR_DEVICES_PARAMS_TEMP_GAUGE,
        TrKey.OUR_DEVICES_VAL_CH_1, TrKey.OUR_DEVICES_VAL_RANGE_CRYO, TrKey.OUR_DEVICES_VAL_MEM_500K, TrKey.OUR_DEVICES_VAL_ACC_CRYO,
        Res.drawable.product_eclerk_m_cryo,
    ),
)

@Composable
private fun ProductCard(
    isDark: Boolean,
    product: ProductCardData,
    modifier: Modifier = Modifier,
) {
    AppCard(isDark, modifier, Dimens.md) {
        Image(
            painter = painterResource(product.imageRes),
            contentDescription = product.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(Radius.controlShape)
                .background(DS.container(isDark), Radius.controlShape),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            product.title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            product.note,
            style = MaterialTheme.typography.labelSmall,
            color = DS.blue600,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            product.description,
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark),
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = DS.border(isDark))
        // Label on the left, value on the right; a long value wraps within its half.
        product.specs.forEach { spec ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    spec.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
                Text(
                    spec.value,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = DS.textPrimary(isDark),
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/** Catalog of logger models that work with the program. */
@Composable
fun OurDevicesScreen() {
    val isDark = localThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // Card texts are rebuilt only when the language changes.
    val products = remember(appLang) { ourDevicesCatalog(appLang) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            t(Screen.OurDevices.titleKey),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        Text(
            t(TrKey.OUR_DEVICES_CATALOG_INTRO),
            style = MaterialTheme.typography.bodyMedium,
            color = DS.textMuted(isDark),
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(4.dp))
        // Two cards per row; a lone card in the last row takes half the width.
        products.chunked(2).forEach { rowProducts ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowProducts.forEach { product ->
                    ProductCard(isDark, product, Modifier.weight(1f))
                }
                if (rowProducts.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
