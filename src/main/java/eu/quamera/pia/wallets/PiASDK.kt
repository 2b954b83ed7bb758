package eu.quamera.pia.wallets

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.result.ActivityResultLauncher
import eu.quamera.pia.card.CardProcess
import eu.quamera.pia.card.CardProcessActivityLauncherInput
import eu.quamera.pia.card.MerchantDetails
import eu.quamera.pia.card.PayPalActivityLauncherInput
import eu.quamera.pia.card.PaymentRegistration
import eu.quamera.pia.card.PaytrailActivityLauncherInput
import eu.quamera.pia.ui.themes.NetsTheme
import eu.quamera.pia.ui.themes.PiaSDKTheme
import pia.internal.core.ClearableHolder
import app.base.BaseActivity
import java.lang.ref.WeakReference

/**
 * Main class of the SDK. Holds references to the current running transactions and other useful pieces of global
 * information. Is also used to launch card payments, Paytrail payments and PayPal payments.
 */
object PiASDK {
    /**
     * A weak reference to the last set running activity of this SDK.
     */
    private var currentActivity: WeakReference<BaseActivity>? = null

    /**
     * Setter for the current running activity of the SDK. The PiASDK only keeps a reference to the last set activity.
     *
     * @param activity The running activity, or null to clear the reference.
     */
    @JvmStatic
    fun setCurrentRunningActivity(activity: BaseActivity?) {
        // Only a weak reference is kept so the SDK never holds a finished activity in memory;
        // passing null drops the reference entirely.
        currentActivity = activity?.let { WeakReference(it) }
    }

    /**
     * Keyed by the uiMode value given to setThemeForUIMode; a later call for the same mode
     * replaces the earlier theme.
     */
    internal var themes: MutableMap<Int, PiaSDKTheme> = mutableMapOf()

    /**
     * Returns true if a running activity is currently set, false otherwise.
     */
    fun isTransactionInProgress(): Boolean {
        // Checks only that a reference was set, not that the activity is still alive, so this
        // stays true after the activity is collected until null is set again.
        return currentActivity != null
    }

    /**
     * Replaces the default Nets theme with a custom theme to be used application wide throughout the PiA SDK.
     *
     * @param theme The custom [PiaSDKTheme].
     * @param uiMode The selected UI mode for which the theme will be applied. Can be either
     * [Configuration.UI_MODE_NIGHT_YES] or [Configuration.UI_MODE_NIGHT_NO].
     *
     */
    @JvmStatic
    fun setThemeForUIMode(theme: PiaSDKTheme, @UIMode uiMode: Int) {
        // Any Int is accepted at runtime, since the UIMode annotation is only checked by tooling.
        themes[uiMode] = theme
    }

    /**
     * Instantiates a Nets theme for a given context and a uiMode.
     *
     * For example, the code snippet below shows how to setup the PiASDK with a theme customised for
     * differing uiModes.
     *
     *  `
     *
     * // When instancing your custom PiaTheme you have to override the default XML theme for each specific uiMode as
     * seen in the code snippet:
     *      fun setupNetsTheme() {
     *          PiASDK.setThemeForUIMode(netsThemeForUIMode(UI_MODE_NIGHT_YES, this).apply {
     *          setStrokeColor(R.color.text_input_text_fill, R.color.text_input_text_border)
     *          // ... provide other customized values
     *          }, UI_MODE_NIGHT_YES)
     *
     *          PiASDK.setThemeForUIMode(netsThemeForUIMode(UI_MODE_NIGHT_NO, this).apply {
     *          setBackgroundColor(R.color.black, R.color.white)
     *          // ... provide other customized values
     *          }, UI_MODE_NIGHT_NO)
     *          }
     * `
     *
     * When the SDK UI components are displayed for rendering, the appropriate theme (set by the user or derived and stored internally
     * for dynamic themes) is used by checking [Configuration.uiMode].
     *
     */
    @JvmStatic
    fun netsThemeForUIMode(@UIMode uiMode: Int, context: Context): PiaSDKTheme {
        val netsTheme = NetsTheme(context)
        // Every mode other than UI_MODE_NIGHT_YES, including undefined values, gets the light
        // theme.
        val theme = if (uiMode == Configuration.UI_MODE_NIGHT_YES) netsTheme.dark else netsTheme.light
        // A copy is returned so customising it through apply does not change the NetsTheme's own
        // light or dark instance.
        return theme.copy()
    }

    /**
     * To be called from the custom app component parsing the app switch response from the wallet apps into a valid Uri.
     *
     * @param intent the received [Intent] from the parsed wallet app response. This can be simply the intent used to
     * start the [AppSwitchActivity] as in the case of mobile wallet apps that respond directly to the host app or it
     * can be a custom intent representing the parsed initial intent in case of wallet apps that sometimes respond to the
     * same host app due to failure in routing the intent back to the initial [AppSwitchActivity].
     * @param listener another reusable object that conforms to [MobileWalletListener] interface.
     * @return true if the PiASDK handled the intent, false otherwise.
     */
    @JvmStatic
    fun willHandleRedirectWithIntent(intent: Intent?, listener: MobileWalletListener): Boolean {
        if (intent == null) return false
        // Every wallet is probed and the first one whose redirect result is non-null is taken; the
        // order of MobileWallet.values() decides ties.
        val handler: MobileWallet? = MobileWallet.values().map { wallet ->
            val whoRedirected = intent.redirectResultLaunchedBy(wallet)
            if (whoRedirected != null) {
                wallet
            } else {
                null
            }
        }.firstOrNull { it != null }

        if (handler != null) {
            // The intent counts as handled for any matching wallet, even those that send no
            // listener callback.
            when (handler) {
                MobileWallet.MOBILEPAY -> {
                    // Read again because the search above keeps only the wallet, not its result.
                    val redirectResult = intent.redirectResultLaunchedBy(handler)
                    // The three checks are independent, so a result type other than these three
                    // yields no callback but still returns true.
                    if (redirectResult is MobileWalletSuccess) {
                        listener.onMobileWalletRedirect(handler)
                    }
                    if (redirectResult is MobileWalletFailure) {
                        listener.onMobileWalletAppSwitchFailure(handler, redirectResult.error)
                    }

                    if (redirectResult is MobileWalletInterruption) {
                        listener.onMobileWalletRedirectInterrupted(handler)
                    }
                }

                else -> {} // other wallets are not notified here
            }
            return true
        }
        return false
    }

    /**
     * Starts a WalletPayment process for the supplied wallet.
     *
     * Before launching a [WalletPayment] process for the respective mobile wallet an instance of
     * [WalletPaymentRegistration] is required to be implemented by the user.
     *
     * It is the responsibility of this instance to return a valid wallet URL given a valid session id.
     * Handling the registration of the payment along with its session and the proper configuration of
     * the PiA SDK to present a mobile wallet is done under the hood.
     *
     * @param walletProcess The implemented [PaymentProcess.WalletPayment] process.
     * @param shouldShowProgressIndicator Whether the app switch screen will show a progress indicator
     * when launching the wallet payment process.
     * @param paymentRegistration an object or a class instance that conforms to the [WalletPaymentRegistration]
     * interface.
     * @return true if the wallet payment process was started, false if no wallet process was supplied.
     */
    @JvmStatic
    fun initiateMobileWallet(
        walletProcess: PaymentProcess.WalletPayment?,
        shouldShowProgressIndicator: Boolean,
        paymentRegistration: WalletPaymentRegistration,
    ): Boolean {
        // A null process starts nothing and reports false, so callers can pass an optional process
        // directly.
        walletProcess ?: return false

        val redirectReceiverActivityClass = walletProcess.redirectReceiverActivityClass
        // An explicit redirect receiver class takes priority; otherwise the presenting activity's
        // own class receives the app switch response.
        val hostAppActivityClass = if (redirectReceiverActivityClass != null) {
            redirectReceiverActivityClass.name
        } else {
            // May throw IllegalAccessError when the presenter is a fragment that is no longer
            // attached to an activity.
            walletProcess.presenter.activity().componentName.className
        }

        // The host app must be prepared before the wallet activity starts, so the redirect coming
        // back can be routed to the right class and listener.
        HostApp.prepareAppSwitch(
            walletProcess.wallet,
            walletProcess.listener,
            shouldShowProgressIndicator,
            hostAppActivityClass,
            walletProcess.presenter.context(),
        )
        val component = walletProcess.wallet.getActivityClass()
        val activityIntent = Intent(walletProcess.presenter.context(), component)

        // The listener is held weakly so the pending result does not keep the caller's listener
        // alive.
        val resultListener =
            MobileWalletResultReceiver(WeakReference(walletProcess.listener), walletProcess.wallet)
        activityIntent.setResultReceiver(resultListener)

        // Registration and process travel inside ClearableHolder so the lifecycle can release them
        // once the wallet URL is used or registration fails.
        val lifecycle = WalletAppLifecycle(
            ClearableHolder(paymentRegistration),
            ClearableHolder(walletProcess),
            shouldShowProgressIndicator,
        )
        activityIntent.setWalletAppLifecycle(lifecycle)

        // Starts from the fragment when present, otherwise from the activity.
        walletProcess.presenter.startActivity(activityIntent)
        return true
    }

    /**
     * Launches a card payment process with CVC prompt when CVC check is required for the card transaction.
     */
    @JvmStatic
    fun startCardProcess(
        activityResultLauncher: ActivityResultLauncher<CardProcessActivityLauncherInput>,
        cardProcess: CardProcess,
        isCVCRequired: Boolean,
    ) {
        activityResultLauncher.launch(CardProcessActivityLauncherInput(cardProcess, isCVCRequired))
    }

    /**
     * Launches a PayPal payment process.
     */
    @JvmStatic
    fun startPayPalActivity(
        activityResultLauncher: ActivityResultLauncher<PayPalActivityLauncherInput>,
        merchantDetails: MerchantDetails,
        paymentRegistration: PaymentRegistration
    ) {
        activityResultLauncher.launch(
            PayPalActivityLauncherInput(
                merchantDetails,
                ClearableHolder(paymentRegistration)
            )
        )
    }

    /**
     * Launches a Paytrail payment process.
     */
    @JvmStatic
    fun startPaytrailActivity(
        activityResultLauncher: ActivityResultLauncher<PaytrailActivityLauncherInput>,
        merchantDetails: MerchantDetails,
        paymentRegistration: PaymentRegistration
    ) {
        activityResultLauncher.launch(
            PaytrailActivityLauncherInput(
                merchantDetails,
                ClearableHolder(paymentRegistration)
            )
        )
    }
}
