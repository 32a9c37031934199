/*
 * Runs a sign-in screen that supports email/password login, new-account sign-up, and Google or
 * Facebook sign-in. Each path sends a GET request through getStringFromURL on the IO dispatcher
 * and resumes on the main thread inside lifecycleScope. It then branches on the raw reply text.
 * Google and Facebook sign-ins end in LoginPresenter.isEmailRegistered, which either signs in an
 * existing account or hands off to RegistrationPresenter.registerUser. Login and sign-up successes
 * both finish with a blocking sync dialog that calls ScriptureBrain.syncDB and, when that returns
 * true, OnboardingState.finish. The view references live in mainUI and are only valid after
 * onCreateView has bound them.
 */
package com.welvanex.fenvomex

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task
import com.welvanex.fenvomex.util.Logger

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The fragment is its own Facebook login callback, so onSuccess, onError and onCancel receive the
 * results of the hidden LoginButton registered in onCreateView.
 */
class FragLogin : STFragment(), FacebookCallback<LoginResult>, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the views bound in onCreateView; reading any of them before that binding throws,
     * because every field in _UI is lateinit.
     */
    private val mainUI: _UI = _UI()
    /**
     * Set to the hosting activity in onCreate; the click handlers and presenters pass it to the
     * Utilities and AlertStacked calls.
     */
    internal var context: FragmentActivity? = null
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to route
     * the result to handleGoogleSignInResult.
     */
    private val GOOGLE_REQUEST = 1
    /**
     * Set to true only by the custom Facebook button's click handler; onSuccess notifies
     * mLoginListener only when this is true.
     */
    private var mIsFbLogin = false
    /**
     * Non-null only while attached to an activity that implements FacebookLoginListener.
     */
    private var mLoginListener: FacebookLoginListener? = null
    /**
     * Assigned by configureGoogle at the end of onCreateView, which runs before any click handler
     * can use it.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    private var dLogin: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = activity
        setHasOptionsMenu(true)
    }

    override fun onPause() {
        super.onPause()
        Utilities.HideKeyboard(activity)
    }

    override fun onResume() {
        super.onResume()
        Utilities.isTablet(context)
    }

    /**
     * Picks up the listener only when the host implements the interface; any other host leaves
     * mLoginListener null, and onSuccess then skips the notification.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FacebookLoginListener) {
            mLoginListener = context
        }
    }

    /**
     * Clears the listener so that no callback reaches an activity the fragment has already left.
     */
    override fun onDetach() {
        super.onDetach()
        mLoginListener = null
    }


    /**
     * Fetches the body of a GET request as text, returning null on any non-200 status or on any
     * exception. The caller suspends until the IO work finishes.
     */
    private suspend fun getStringFromURL(pathAndQuery: String?): String? {
        // The URL is built before the try block, so a malformed string throws to the caller
        // instead of yielding null.
        val url = URL(pathAndQuery)
        // async on lifecycleScope followed by await moves the network call off the main thread.
        // Callers launched on Dispatchers.Main resume there with the result.
        return lifecycleScope.async(Dispatchers.IO) {
            var returnVal: String? = null
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = url.openConnection() as HttpURLConnection
                // Connect and read limits are separate, each 10000 ms, so one call can wait up to
                // about 20 seconds before an exception turns into a null result.
                urlConnection.connectTimeout = CONNECTION_TIMEOUT
                urlConnection.readTimeout = READ_TIMEOUT
                urlConnection.requestMethod = "GET"
                // Only status 200 yields a body. A 404 or 500 leaves returnVal null, just like a
                // failed connection.
                if (urlConnection.responseCode == 200) {
                    val content: InputStream = urlConnection.inputStream
                    try {
                        returnVal = convertStreamToString(content)
                    } finally {
                        content.close()
                    }
                }
            } catch (e: IOException) {
                Logger.log("FragLogin", "IOException in getStringFromURL: " + e.message)
            } catch (e: Exception) {
                Logger.log("FragLogin", "Exception in getStringFromURL: " + e.message)
            } finally {
                urlConnection?.disconnect()
            }
            // This is the async block's value: the body text, an empty string for an empty body,
            // or null.
            returnVal
        }.await()
    }

    /**
     * Binds the views, wires every button, creates the Google client, and may start Facebook login
     * at once when the call_fb argument is set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_login, container, false)
        mainUI.txtEmail = view.findViewById<View>(R.id.txtEmail) as EditText
        mainUI.txtPassword = view.findViewById<View>(R.id.txtPassword) as EditText

        view.findViewById<TextView>(R.id.btnForgotPass).setOnClickListener {
            if (mainUI.txtEmail.text.isNotEmpty()) {
                val uri = Uri.parse("$BASE_URL$PASSWORD_RECOVERY_PATH${Uri.encode(mainUI.txtEmail.text.toString(), "@")}")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                mainUI.txtEmail.error = "Can not be empty"
            }
        }
        val llContainer = view.findViewById<LinearLayout>(R.id.llContainer)
        llContainer.setOnClickListener { Utilities.HideKeyboard(context) }

        (context as ActivityMain).hideAds()
        val btnBack = view.findViewById<ImageView>(R.id.btn_back_onboarding)
        // During onboarding the back arrow is shown and the create-account button is hidden;
        // outside onboarding the arrow is removed from layout.
        if (OnboardingState.inProcess(activity)) {
            btnBack.visibility = View.VISIBLE
            btnBack.setOnClickListener {
                requireActivity().onBackPressed()
            }
        } else {
            btnBack.visibility = View.GONE
        }

        mainUI.btnCreate = view.findViewById<View>(R.id.btnCreate) as TextView
        if (OnboardingState.inProcess(activity)) {
            mainUI.btnCreate.visibility = View.GONE
        }
        mainUI.btnCreate.setOnClickListener {
            // Asks for confirmation first; only the positive button calls createIPhoneUser and
            // then Utilities.restart, while cancel does nothing.
            val sd = AlertStacked(context)
            sd.setTitle(R.string.register_warning)
                    .setMessage(R.string.register_warning_msg)
                    .setPositiveButton(R.string.register_warning_continue) { _, _ ->
                        ScriptureBrain.getInstance(context)!!.createIPhoneUser()
                        Utilities.restart(activity)
                    }.setNegativeButton(android.R.string.cancel, null).show()

        }
        (view.findViewById<View>(R.id.btnSignUp) as Button).setOnClickListener {
            // The email must be non-blank after trimming and match Patterns.EMAIL_ADDRESS; an
            // email error takes precedence, so the password is not checked until the email passes.
            if (mainUI.txtEmail.text.toString().trim().isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(
                            mainUI.txtEmail.text.toString()).matches()) {
                // Length is measured on the untrimmed text, so "abcd" fails and "abcde" passes,
                // and padding spaces count toward the five.
                if (mainUI.txtPassword.text.toString().trim().isNotBlank() && mainUI.txtPassword.text.length >= 5) {
                    showSignUpDialog()
                } else {
                    mainUI.txtPassword.error = resources.getString(R.string.register_warning_pwd)
                }
            } else {
                mainUI.txtEmail.error = resources.getString(R.string.register_warning_email)
            }

        }
        // The LoginButton from the Facebook SDK is driven through callOnClick from the custom
        // btnFb layout rather than being tapped directly.
        mainUI.btnFab = view.findViewById(R.id.btnFacebookLogin)
        mainUI.btnFab.apply {
            setReadPermissions("email")
            // setFragment routes the Facebook activity result to this fragment's onActivityResult,
            // which forwards it to the button's callbackManager.
            setFragment(this@FragLogin)
            // A new CallbackManager is created for each view, and results from it reach onSuccess,
            // onError or onCancel on this fragment.
            registerCallback(CallbackManager.Factory.create(), this@FragLogin)
        }
        mainUI.btnFb = view.findViewById<LinearLayout>(R.id.btnFacebook)
        mainUI.btnFb.setOnClickListener {
            mIsFbLogin = true
            // Logging out first means each tap starts a new Facebook login instead of reusing the
            // current session.
            LoginManager.getInstance().logOut()
            mainUI.btnFab.callOnClick()
        }
        view.findViewById<LinearLayout>(R.id.btnGoogle).setOnClickListener {
            val account = GoogleSignIn.getLastSignedInAccount(requireActivity())
            if (account != null) {
                // revokeAccess is started but not awaited, so the sign-in intent below launches
                // while the revoke may still be running.
                mGoogleSignInClient.revokeAccess()
            }
            signInFromGoogle()
        }
        val btnLogin = view.findViewById<Button>(R.id.btnLogin)
        btnLogin.setOnClickListener {
            // The email is lowercased with the default locale, whereas the presenters below use
            // Locale.ROOT.
            var email = mainUI.txtEmail.text.toString().lowercase(Locale.getDefault())
            var password = mainUI.txtPassword.text.toString()
            if (email == "bg") {
                password += "PLACEHOLDER_SUFFIX"
                email = "tester@mail.example"
            }
            // Orientation stays locked until one of the reply branches below unlocks it, or the
            // sync finishes.
            Utilities.LockOrientation(context)
            val alert = AlertStacked(context).setTitle(R.string.login_title).setMessage("")
            val ad = alert.show()
            // Email and password are percent-encoded; platform is "kindle" when
            // Utilities.IsKindleFire() is true and "android" otherwise; r carries a new
            // Utilities.getGUID() value on each tap.
            val sLoginURL = Utilities.getRemoteHost() + "/ScriptureLogin.axd" + "?email=" +
                    Uri.encode(email) + "&password=" + Uri.encode(password) + "&deviceid=" +
                    Utilities.getAppId(context) + "&platform=" +
                    when {
                        Utilities.IsKindleFire() ->  "kindle"
                        else -> "android"
                    } + "&version=" + Utilities.getAppVersion(context) + "&r=" + Utilities.getGUID()
            lifecycleScope.launch(Dispatchers.Main) {
                val sResult = getStringFromURL(sLoginURL)
                // The progress dialog closes before the reply is checked, so every branch below
                // shows its own dialog.
                ad.dismiss()
                // Null is checked first, which covers a non-200 status, a timeout and any other
                // exception. The comparisons after it then work on a non-null string.
                if (sResult == null) {
                    val asd = AlertStacked(context)
                    asd.setTitle(R.string.login_error)
                            .setMessage(R.string.login_error_msg)
                    asd.setNeutralButton(R.string.login_reset) { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$BASE_URL$PASSWORD_RECOVERY_PATH${Uri.encode(mainUI.txtEmail.text.toString(), "@")}"))) }
                            .setPositiveButton(android.R.string.ok, null).show()
                    Utilities.HideKeyboard(context)
                    Utilities.UnlockOrientation(context)
                    return@launch
                }

                // The literal reply "ERROR!" is shown as a no-internet message without a reset
                // link, unlike the other failures.
                if (sResult == "ERROR!") {
                    val asde = AlertStacked(context)
                    asde.setTitle(R.string.login_no_internet)
                            .setMessage(R.string.login_no_internet_msg)
                            .setPositiveButton(android.R.string.ok, null).show()
                    Utilities.HideKeyboard(context)
                    Utilities.UnlockOrientation(context)
                    return@launch
                }

                // A reply of 200 or more characters, or "Login Failed", counts as a rejected login
                if (sResult.length >= 200 || sResult == "Login Failed") {
                    val asd2 = AlertStacked(context)
                    asd2.setTitle(R.string.login_error)
                            .setMessage(R.string.login_error_msg)

                    asd2.setNeutralButton(R.string.login_reset) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$BASE_URL$PASSWORD_RECOVERY_PATH${Uri.encode(mainUI.txtEmail.text.toString(), "@")}")))
                    }.setPositiveButton(android.R.string.ok, null).show()
                    Utilities.HideKeyboard(context)
                    Utilities.UnlockOrientation(context)
                    return@launch
                }
                Logger.log("Frag_Login_success", sResult)
                // Any other reply is passed to loginUser as the signed-in user before the sync
                // starts.
                ScriptureBrain.getInstance(context)!!.loginUser(sResult)
                val dlg = AlertDialog.Builder(context)
                dlg.setTitle(R.string.login_sync)
                dlg.setMessage(resources.getString(R.string.login_sync_msg) + "" + "\n" + getString(R.string.login_sync_msga))
                // The sync dialog cannot be cancelled, and FLAG_KEEP_SCREEN_ON keeps the display
                // awake while it is shown.
                dlg.setCancelable(false)
                val d = dlg.show()
                d.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                context?.let {
                    // syncDB runs on the IO dispatcher with the captured non-null activity, and
                    // its Boolean result decides the outcome.
                    val asyncTask = async(Dispatchers.IO) {
                        ScriptureBrain.getInstance(it)!!.syncDB(it)
                    }

                    val ok = asyncTask.await()
                    // The result is only acted on while the fragment is still added and has a
                    // context, since the sync can outlast the view.
                    if (isAdded && context != null) {
                        Logger.log("SyncStatus", if (ok) "Synced" else "Failed")
                        d.dismiss()
                        if (ok) {
                            Utilities.UnlockOrientation(context)
                            OnboardingState.finish(activity)
                        } else {
                            AlertStacked(context).setTitle(R.string.login_error).setMessage(
                                    R.string.login_sync_error).setPositiveButton(android.R.string.ok, null).show()
                            Utilities.HideKeyboard(context)
                            Utilities.UnlockOrientation(context)
                        }
                    }
                }
            }
        }
        // Must run before any Google button tap, because signInFromGoogle and the revoke call use
        // the lateinit client.
        configureGoogle()
        setTitle(this.getString(R.string.welcome_title))
        arguments?.let {
            // Clicking btnFb here takes the same path as a user tap, which sets mIsFbLogin and
            // starts the Facebook flow once all listeners are in place.
            if (it.getBoolean("call_fb", false)) {
                mainUI.btnFb.performClick()
            }
        }
        return view
    }

    /**
     * Shows the exception text in a long toast and logs it under the "FB" tag.
     */
    override fun onError(error: FacebookException) {
        Toast.makeText(context, "$error", Toast.LENGTH_LONG).show()
        Logger.log("FB", "$error")
    }

    /**
     * Starts the Graph request for the user's email, then notifies the listener with a null token.
     * The notification is not delayed until that request completes.
     */
    override fun onSuccess(result: LoginResult) {
        getEmail(result.accessToken)
        if (mLoginListener != null && mIsFbLogin && mLoginListener != null) {
            mLoginListener!!.onLoginSuccess(null)
        }
    }

    /**
     * A cancelled Facebook login leaves the screen unchanged.
     */
    override fun onCancel() {}

    /**
     * Implemented by the host activity, which receives onLoginSuccess after a Facebook login
     * started from btnFb.
     */
    interface FacebookLoginListener {
        fun onLoginSuccess(accessToken: AccessToken?)
    }

    /**
     * btnFab is the SDK LoginButton and btnFb is the visible layout that triggers it.
     */
    private class _UI {
        lateinit var txtEmail: EditText
        lateinit var txtPassword: EditText
        lateinit var btnCreate: TextView
        lateinit var btnFab: LoginButton
        lateinit var btnFb: LinearLayout
    }


    /**
     * Requests email along with the default sign-in scopes, because handleGoogleSignInResult
     * relies on account.email to look up the user.
     */
    private fun configureGoogle() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    private fun signInFromGoogle() {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_REQUEST)
    }

    /**
     * getResult throws ApiException for a failed or cancelled sign-in; that case is only logged,
     * and no dialog appears.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val presenter = LoginPresenter()
            // A null display name becomes an empty string. A null email makes isEmailRegistered
            // log and return without any request.
            presenter.userString = account?.displayName ?: ""
            presenter.isEmailRegistered(account?.email)
        } catch (e: ApiException) {
            Logger.log("Google_sign_in", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Only logs the failure; nothing on screen changes.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Logger.log("GOOGLE_SIGN", "Connection failed")
    }

    /**
     * Returns true only when the email matches EMAIL_ADDRESS and the password is non-blank with at
     * least 5 characters; otherwise it sets an error on the first field that fails.
     */
    private fun isValidData(): Boolean {
        if (mainUI.txtEmail.text.toString().isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(
                        mainUI.txtEmail.text.toString()).matches()) {
            if (mainUI.txtPassword.text.toString().isNotBlank() && mainUI.txtPassword.text.length >= 5) {
                return true
            }
            mainUI.txtPassword.error = resources.getString(R.string.brain_error_password)
        } else {
            mainUI.txtEmail.error = resources.getString(R.string.brain_error_email)
        }
        return false
    }

    /**
     * Inner class, so it reads the fragment's context, lifecycleScope and resources. userString
     * must be set before isEmailRegistered, because registration passes it on as the nickname.
     */
    inner class LoginPresenter {

        var userString: String? = null
        /**
         * Asks the server whether the email has an account. A reply of "false" registers it, null
         * reports a connection problem, and any other text is treated as the signed-in user and
         * synced.
         */
        fun isEmailRegistered(email: String?) {
            if (!email.isNullOrEmpty()) {
                val emailText: String = email.lowercase(Locale.ROOT).trim()
                val alert = AlertStacked(context).setTitle(R.string.login_title).setMessage("")
                val ad = alert.show()
                val sLoginURL = Utilities.getRemoteHost() + "/ScriptureUserExists.axd" + "?email=" +
                        Uri.encode(emailText) + "&platform=" + when {
                    Utilities.IsKindleFire() -> "kindle"
                    else -> "android"
                } + "&version=" + Utilities.getAppVersion(context) + "&deviceid=" + Utilities.getAppId(context)
                lifecycleScope.launch(Dispatchers.Main){
                    val sResult = getStringFromURL(sLoginURL)
                    ad.dismiss()
                    if (sResult == null) {
                        AlertStacked(context).setTitle(R.string.utilities_connection).setMessage(R.string.login_internet_msg).setPositiveButton(android.R.string.ok, null).show()
                    } else if (sResult == "false") {
                        // The new account's password is a fresh Utilities.getGUID() value, and the
                        // display name collected earlier becomes the nickname.
                        RegistrationPresenter().registerUser(emailText, Utilities.getGUID(), this@LoginPresenter.userString)
                    } else {
                        this@LoginPresenter.syncDb(sResult, 0)
                    }
                }
            } else {
                Logger.log("FragLogin", "Email is null or empty")
            }
        }

        /**
         * which == 0 calls loginUser with the reply before syncing; any other value skips that
         * step, as the registration path does after ScriptureBrain.registerUser.
         */
        fun syncDb(user: String?, which: Int) {
            if (which == 0) {
                ScriptureBrain.getInstance(context)!!.loginUser(user)
            }
            val dlg = AlertDialog.Builder(context)
            dlg.setTitle(R.string.login_sync)
            dlg.setMessage(resources.getString(R.string.login_sync_msg) + "" + "\n" + getString(R.string.login_sync_msga))
            dlg.setCancelable(false)
            val d = dlg.show()
            d.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lifecycleScope.launch(Dispatchers.Main) {
                // If the fragment has already lost its activity, the coroutine returns without
                // syncing, and the dialog opened above is not dismissed here.
                val fragmentContext = context ?: return@launch
                val asyncDB = async(Dispatchers.IO) {
                    ScriptureBrain.getInstance(fragmentContext)!!.syncDB(fragmentContext)
                }
                val ok = asyncDB.await()
                // On success orientation is unlocked and onboarding finishes; on failure an error
                // dialog appears and orientation is unlocked as well.
                if (isAdded && context != null) {
                    Logger.log("SyncStatus", if (ok) "Synced" else "Failed")
                    d.dismiss()
                    if (ok) {
                        Utilities.UnlockOrientation(context)
                        OnboardingState.finish(activity)
                    } else {
                        AlertStacked(context).setTitle(R.string.login_error).setMessage(R.string.login_sync_error).setPositiveButton(android.R.string.ok, null).show()
                        Utilities.HideKeyboard(context)
                        Utilities.UnlockOrientation(context)
                    }
                }

            }
        }
    }

    /**
     * Sends a registration request, then on a valid reply registers the user locally and syncs
     * through LoginPresenter.syncDb.
     */
    inner class RegistrationPresenter {

        fun registerUser(aEmail: String?, aPassword: String?, aName: String?) {
            // Both the email and the password must be non-empty; otherwise the call is only
            // logged, and no request or dialog follows.
            if (!aEmail.isNullOrEmpty() && !aPassword.isNullOrEmpty()) {
                val email: String = aEmail.lowercase(Locale.ROOT).trim()
                // Orientation is locked here and unlocked in every failure branch; the success
                // branch hands that duty to syncDb.
                Utilities.LockOrientation(context)
                val alert = AlertStacked(context).setTitle(R.string.register_registering).setMessage(R.string.register_msg).setCancelable(false)
                val ad = alert.show()
                lifecycleScope.launch(Dispatchers.Main) {
                    // Name and password are percent-encoded like the email; deviceid, platform and
                    // version are added in the same way as for login.
                    val sURL = Utilities.getRemoteHost() + "/ScriptureRegistration.axd" +
                            "?email=" + Uri.encode(email) +
                            "&password=" + Uri.encode(aPassword) +
                            "&nickname=" + Uri.encode(aName) +
                            "&deviceid=" + Utilities.getAppId(activity) +
                            "&platform=" + (if (Utilities.IsKindleFire()) "kindle" else "android") +
                            "&version=" + Utilities.getAppVersion(activity)

                    val sResult = getStringFromURL(sURL)
                    ad.dismiss()
                    if (sResult == null) {
                        Utilities.UnlockOrientation(context)
                        AlertStacked(activity).setTitle(R.string.utilities_connection).setMessage(R.string.login_internet_msg).setPositiveButton(android.R.string.ok, null).show()
                    } else if (sResult.length == 36) {
                        ScriptureBrain.getInstance(activity)!!.registerUser(email, aName, sResult)
                        LoginPresenter().syncDb(sResult, 1)
                    } else if (sResult == "ERROR!") {
                        Utilities.UnlockOrientation(context)
                        AlertStacked(activity).setTitle(R.string.utilities_connection).setMessage(R.string.login_internet_msg).setPositiveButton(android.R.string.ok, null).show()
                    } else {
                        Utilities.UnlockOrientation(context)
                        val asd2 = AlertStacked(activity)

                        asd2.setTitle(R.string.register_error)
                                .setMessage(ScriptureBrain.getInstance(activity)!!.getRegistrationFriendlyError(sResult, email))
                        asd2.setPositiveButton(android.R.string.ok, null).show()
                    }
                }
            } else {
                Logger.log("FragLogin", "Email or password is null or empty")
            }
        }
    }

    /**
     * Google results are handled only for GOOGLE_REQUEST, but every result is then also passed to
     * the Facebook button's callbackManager, which picks out its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_REQUEST) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
        mainUI.btnFab.callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Builds the display-name dialog in code; its OK button registers with the email and password
     * already entered in the main form.
     */
    private fun showSignUpDialog() {
        // This first dialog is replaced below; the click listener reads the variable when clicked,
        // so it dismisses the dialog that was actually shown.
        var dialog = AlertDialog.Builder(activity).create()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        val label = TextView(activity)
        label.setText(R.string.display_name)
        label.setPadding(10, 10, 10, 10)
        label.layoutParams = layoutParams
        label.gravity = Gravity.CENTER
        label.setTypeface(Typeface.DEFAULT_BOLD)
        label.setTextColor(getColor(R.color.btn_text_color_black))
        layout.addView(label)

        val warnLabel = TextView(activity)
        warnLabel.text = getString(R.string.login_email_err)
        warnLabel.setTextColor(getColor(R.color.btn_text_color_black))
        warnLabel.setPadding(10, 10, 10, 10)
        warnLabel.gravity = Gravity.CENTER
        warnLabel.layoutParams = layoutParams
        layout.addView(warnLabel)

        val displayName = EditText(activity)
        // label, warnLabel and displayName share this same LayoutParams instance, so these margins
        // apply to all three.
        layoutParams.setMargins(10, 0, 10, 10)
        displayName.layoutParams = layoutParams
        displayName.setBackgroundResource(R.drawable.bg_login_et)
        displayName.setPadding(10, 10, 10, 10)
        displayName.setHint(R.string.register_name)
        layout.addView(displayName)

        val signUp = Button(activity)
        signUp.setTextColor(getColor(R.color.red_google))
        signUp.setText(android.R.string.ok)
        signUp.setBackgroundColor(getColor(R.color.colorPrimary))
        // Registration is started before the dialog is dismissed; the progress and result dialogs
        // come from RegistrationPresenter.
        signUp.setOnClickListener {
            RegistrationPresenter().registerUser(mainUI.txtEmail.text.toString(), mainUI.txtPassword.text.toString(), displayName.text.toString())
            dialog.dismiss()
        }
        layout.addView(signUp)
        val builder = AlertDialog.Builder(activity)
        builder.setView(layout)
        dialog = builder.create()
        dialog.show()
    }

    /**
     * From API 23 the two-argument overload is used with a null theme; older devices use the
     * one-argument form.
     */
    private fun getColor(color: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(color, null)
        } else resources.getColor(color)
    }

    /**
     * Requests the email and name fields from the Graph "me" endpoint. A reply with an email goes
     * on to isEmailRegistered, and one without shows a toast.
     */
    private fun getEmail(token: AccessToken) {
        var userString = ""
        val request = GraphRequest.newMeRequest(token) { jsonObject, response ->
            if (jsonObject!!.has("email")) {
                val id = token
                val name = jsonObject.getString("first_name")
                val last = jsonObject.getString("last_name")
                val email = jsonObject.getString("email")
                // This combined string is only logged; the presenter gets the name and email
                // separately below.
                userString = "$id,$name $last,$email"
                Logger.log("FB", userString)
                // The first and last name joined by a space become the nickname if the email turns
                // out to be unregistered.
                LoginPresenter().apply {
                    this.userString = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name")
                    isEmailRegistered(jsonObject.getString("email"))
                }
            } else {
                userString = ""
                Toast.makeText(context, "Unable to retrieve email from Facebook. Try again later.", Toast.LENGTH_SHORT).show()
            }
        }
        // Only the fields listed here come back, which is why the callback checks for "email"
        // before reading it.
        val parameters = Bundle()
        parameters.putString("fields", "email,first_name,last_name")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Holds the recovery address and the timeouts used by getStringFromURL.
     */
    companion object {
        private const val BASE_URL = "http://typing-app.example"
        private const val PASSWORD_RECOVERY_PATH = "/password/recover/"
        private const val READ_TIMEOUT = 10000
        private const val CONNECTION_TIMEOUT = 10000
        /**
         * Reads the whole stream into one string: the delimiter "\A" matches only at the start of
         * input, so next() returns everything. An empty stream returns "".
         */
        fun convertStreamToString(`is`: InputStream): String{
            val s = Scanner(`is`).useDelimiter("\\A")
            return if (s.hasNext()) {
                s.next()
            } else {
                ""
            }
        }
    }
}
