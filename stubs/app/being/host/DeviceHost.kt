// The host harness for the device stand-ins (not a device part itself): installs the software
// "AndroidKeyStore" (AndroidKeyStoreStandIn) and sets the biometric sensor stand-in
// (BiometricSensorStandIn, registered as a shadow in robolectric.properties) and Robolectric's
// ShadowBiometricManager to "can authenticate". Used by tests and the start:
//     @get:Rule val host = DeviceHost()
package app.being.host

import android.hardware.biometrics.BiometricManager
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class DeviceHost : ExternalResource() {

    /** How the owner answers the biometric prompts from now on. */
    var owner: OwnerAnswer
        get() = BiometricSensorStandIn.owner
        set(value) { BiometricSensorStandIn.owner = value }

    /** Biometric prompts shown in this test. */
    val prompts: Int get() = BiometricSensorStandIn.prompts

    override fun before() = install()

    /** Later tests without the harness find no keystore, as plain Robolectric has none. */
    override fun after() = AndroidKeyStoreStandIn.uninstall()

    /** The stored keys become invalid, as after a new enrolment: signing with them throws KeyPermanentlyInvalidatedException. */
    fun keyChanged() = checkNotNull(AndroidKeyStoreStandIn.current()) { "no AndroidKeyStore stand-in" }.invalidateAll()

    companion object {
        /** Fresh, empty keystore and no passkeys; the sensor answers yes. Call in the Robolectric environment. */
        @JvmStatic
        fun install() {
            AndroidKeyStoreStandIn.install()
            BiometricSensorStandIn.reset()
            CredentialStandIn.reset() // a shadow named in robolectric.properties: its @Resetter doesn't run
            val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
            Shadow.extract<ShadowBiometricManager>(manager).apply {
                setCanAuthenticate(true)
                setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
        }
    }
}
