/*
 * Draws the rename dialog's save label, tinted with the palette's cool colour.
 */
package app.being.assistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.being.assistant.R

@Composable fun RowScope.RenameSaveText(p: Palette) {
    Text(stringResource(R.string.save), color = p.cool)
}
