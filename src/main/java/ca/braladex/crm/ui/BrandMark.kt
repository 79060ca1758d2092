package ca.braladex.crm.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ca.braladex.crm.R
import ca.braladex.crm.data.CatalogueDto
import ca.braladex.crm.data.CatalogueMakeDto
import ca.braladex.crm.ui.theme.AdDimens
import ca.braladex.crm.ui.theme.AdTheme

// Catalogue logo slug -> bundled brand drawable.
private val MARKS = mapOf(
    "aston-martin" to R.drawable.brand_aston_martin,
    "bentley" to R.drawable.brand_bentley,
    "bmw" to R.drawable.brand_bmw,
    "bugatti" to R.drawable.brand_bugatti,
    "cadillac" to R.drawable.brand_cadillac,
    "can-am" to R.drawable.brand_can_am,
    "chevrolet" to R.drawable.brand_chevrolet,
    "ferrari" to R.drawable.brand_ferrari,
    "ford" to R.drawable.brand_ford,
    "gmc" to R.drawable.brand_gmc,
    "honda" to R.drawable.brand_honda,
    "ducati" to R.drawable.brand_ducati,
    "husqvarna" to R.drawable.brand_husqvarna,
    "ktm" to R.drawable.brand_ktm,
    "suzuki" to R.drawable.brand_suzuki,
    "vespa" to R.drawable.brand_vespa,
    "yamaha" to R.drawable.brand_yamaha,
    "infiniti" to R.drawable.brand_infiniti,
    "jeep" to R.drawable.brand_jeep,
    "koenigsegg" to R.drawable.brand_koenigsegg,
    "lamborghini" to R.drawable.brand_lamborghini,
    "land-rover" to R.drawable.brand_land_rover,
    "lexus" to R.drawable.brand_lexus,
    "lincoln" to R.drawable.brand_lincoln,
    "lotus" to R.drawable.brand_lotus,
    "maserati" to R.drawable.brand_maserati,
    "mclaren" to R.drawable.brand_mclaren,
    "mercedes-benz" to R.drawable.brand_mercedes_benz,
    "pagani" to R.drawable.brand_pagani,
    "polaris" to R.drawable.brand_polaris,
    "porsche" to R.drawable.brand_porsche,
    "rolls-royce" to R.drawable.brand_rolls_royce,
    "tesla" to R.drawable.brand_tesla,
    "toyota" to R.drawable.brand_toyota,
)

private val BrandMarkSize = AdDimens.brandMark

/**
 * Takes the part after the first " · " as the vehicle text, or the whole string when there is no
 * separator: "2021 · Porsche 911" becomes "Porsche 911".
 */
private fun vehiclePart(vehicle: String): String = vehicle.substringAfter(" · ", vehicle)

/**
 * The badge asset for a vehicle in this book, or null when there's no logo to show.
 *
 * Without one the call site falls back to a letter from [brandLetterFor].
 */
fun brandLogoFor(vehicle: String, book: CatalogueDto?): Int? {
    // With no catalogue loaded there is nothing to match the make against, so the letter fallback
    // is used.
    if (book == null) return null

    // A null result comes from a make missing in the book, a make with no logo slug, or a slug
    // absent from MARKS; each case falls back to the letter tile.
    return makeIn(book, vehiclePart(vehicle))?.logo?.let { MARKS[it] }
}

/**
 * The catalogue make that [vehicle] names: the longest make name the text starts with, ignoring
 * case and a leading model year, and ending at a word edge, so "Land Rover Defender" finds "Land
 * Rover" and "Mini" does not match "Minivan". Null when no make fits.
 */
fun makeIn(book: CatalogueDto, vehicle: String): CatalogueMakeDto? {
    val text = vehicle.trim().replace(Regex("^\\d{4}\\s+"), "")
    return book.makes
        .filter { make ->
            make.name.isNotBlank() && text.startsWith(make.name, ignoreCase = true) &&
                text.getOrNull(make.name.length)?.isLetterOrDigit() != true
        }
        .maxByOrNull { it.name.length }
}

/**
 * Picks the first word, split on spaces and hyphens, that doesn't start with a digit, so a leading
 * model year is skipped: "2021 · Porsche 911" gives "P". Falls back to "?" when every word is
 * blank or numeric.
 */
fun brandLetterFor(vehicle: String): String = vehiclePart(vehicle)
    .split(' ', '-')
    .firstOrNull { it.isNotBlank() && !it.first().isDigit() }
    ?.take(1)
    ?.uppercase()
    ?: "?"

@Composable
fun BrandMark(
    vehicle: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    size: Dp = BrandMarkSize,
) {
    val book = LocalCatalogue.current
    // Keyed on both vehicle and book so the lookup reruns when the catalogue arrives or changes,
    // not just when the vehicle does.
    val logo = remember(vehicle, book) { brandLogoFor(vehicle, book) }
    val ink = MaterialTheme.colorScheme.onSurface
    // The muted mark uses a lower alpha so it reads as secondary next to active rows.
    val alpha = if (muted) 0.55f else 0.85f
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        if (logo != null) {
            Image(
                painter = painterResource(logo),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit,
                // Glyphs drawn with our ink color + alpha: a monochrome mark that follows the theme.
                colorFilter = ColorFilter.tint(ink.copy(alpha = alpha)),
            )
        } else {
            // The fallback fills the same size as a logo would, so rows keep aligned whether or
            // not a mark exists.
            Box(
                Modifier.size(size).background(MaterialTheme.colorScheme.surfaceContainerHighest),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = brandLetterFor(vehicle),
                    style = MaterialTheme.typography.labelMedium,
                    color = AdTheme.colors.textSecondary,
                )
            }
        }
    }
}

/** The app brand monogram on a white rounded tile. */
@Composable
fun AdLogo(size: Dp = 36.dp, modifier: Modifier = Modifier) {
    // Clipped before the background so the white fill takes the rounded corners.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFFFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // The monogram, scaled to sit inside the white tile.
        Image(
            painter = painterResource(R.drawable.brand_mark),
            contentDescription = "Brightfield Trading",
            modifier = Modifier.size(size * 0.72f),
            contentScale = ContentScale.Fit,
        )
    }
}
