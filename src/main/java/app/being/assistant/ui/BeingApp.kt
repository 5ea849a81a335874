package app.being.assistant.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.being.assistant.R
import app.being.assistant.BeingViewModel
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.auth.PhoneHardwareKey
import app.being.core.Challenges

/**
 * The whole app as one surface: home or onboarding on the palette's background, with the call
 * screen and the money screen drawn over it when they are active.
 */
@Composable
fun BeingApp(vm: BeingViewModel, confirm: ConfirmItsYou) {
    // These strings are read here because stringResource only works during composition, not inside
    // the effects below.
    val moneyTitle = stringResource(R.string.money_prompt_title)
    val moneySub = stringResource(R.string.yes_prompt_sub)
    val confirmCancel = stringResource(R.string.cancel)

    // A pending sign request: confirm it once through the confirmer and report the signed
    // challenge or the failure back. Keyed on the request's id so it runs once per request.
    val signReq = vm.signRequest
    // When the request clears, the key becomes null and the block finds nothing to do.
    LaunchedEffect(signReq?.id) {
        signReq?.let {
            confirm.confirm(Challenges.approval(it), moneyTitle, moneySub, confirmCancel,
                { c -> vm.askSigned(it.id, c) },
                { e -> vm.askSignFailed(e) })
        }
    }

    // Automatic setup: consume the flag and set up this phone with its own hardware key.
    val addPhoneSub = stringResource(R.string.add_phone_prompt_sub)
    LaunchedEffect(vm.autoSetup) {
        if (vm.autoSetup) {
            // The flag is cleared first, so the effect relaunched on the changed key sees false
            // and does not set up a second time.
            vm.autoSetupStarted()
            vm.setUpThisPhone(PhoneHardwareKey(confirm, moneyTitle, addPhoneSub, confirmCancel))
        }
    }

    BeingTheme(vm.dark) {
        Box(modifier = Modifier.fillMaxSize().background(LocalPalette.current.bg),
            contentAlignment = Alignment.TopStart) {
            // The base screen is drawn first so that the call and money screens, as later Box
            // children, draw above it.
            if (vm.prefs.onboarded) HomeScreen(vm, confirm) else OnboardingScreen(vm)

            // While calling, the call screen covers the surface; back ends the call.
            if (vm.calling) {
                BackHandler { vm.calling = false }
                val name = vm.displayName
                // The first action does nothing, and each of the other three ends the call.
                CallScreen(name, true, {}, { vm.calling = false }, { vm.calling = false },
                    { vm.calling = false })
            }

            // The money screen fades in over everything while there is money to show.
            AnimatedVisibility(visible = vm.money != null,
                enter = fadeIn(tween(450)), exit = fadeOut(tween(300))) {
                MoneyScreen(vm, confirm)
            }
        }
    }
}
