/*
 * Draws the rename dialog's cancel label with the palette's ink2 colour inside a row.
 */
package app.being.assistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.being.assistant.R

/** Cancel label of the rename dialog. */
@Composable fun RowScope.RenameCancelText(p: Palette) {
    Text(stringResource(R.string.cancel), color = p.ink2)
}
