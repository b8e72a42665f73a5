/*
 * Runs the sign-in screen: it either skips straight to MainActivity or shows sign-up and login
 * pages, and it handles email sign-up, anonymous sign-up, login, password reset and forced logout
 * through MDRemote.fbAuth. Every successful auth task goes to authCompleted. That method fetches
 * the Firebase instance ID token, merges it into the locally stored UserProfile, saves the profile
 * locally and remotely, and then either finishes or, for email logins, runs
 * checkRemoteWebSubscriptionStatus first. That check reads the remote subscription and profile,
 * applies the device limit and expiry date, and always ends in onAuthComplete, which hands over to
 * MainActivity. The progress overlay controlled by toggleProgress is the busy state that each flow
 * raises and lowers.
 */
package com.eldaro.moondrops

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.util.Date

class LoginActivity : BaseActivity(R.layout.activity_login) {

    /**
     * Holds the runtime class's simple name, used as the tag for every Log call here.
     */
    private val TAG = this::class.java.simpleName

    /**
     * Callers pass analyticsEvent "login" or "sign_up" and signUpMethod "anon" or "email". The
     * token lookup is asynchronous, so all the profile work below runs later, inside the listener.
     */
    private fun authCompleted(auth: AuthResult, analyticsEvent: String, signUpMethod: String) {
        logEvent(analyticsEvent, "sign_up_method" to signUpMethod)
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                // Shows the task's exception, or this fallback text when the exception is null.
                // Nothing after this point runs, so the user stays on this screen.
                error(task.exception ?: "getInstanceId failed", "Auth error")
                return@OnCompleteListener
            }
            // get new Instance ID token
            val token = task.result?.token

            // An existing profile is updated in place, so only its identity and token change and
            // its other fields are kept. The !! calls assume the successful result carries a user
            // and a token. A null there throws inside the listener.
            var userProfile = MDStorage.retrieveUserProfile()
            if (userProfile != null) {
                Log.d(TAG, "EXISTING USER PROFILE! ${userProfile.email} ${auth.user?.email ?: ""} ${auth.user?.uid!!} anon:${auth.user?.isAnonymous}")
                userProfile.userID = auth.user?.uid!!
                userProfile.email = auth.user?.email ?: ""
                userProfile.isAnon = auth.user?.isAnonymous!!
                userProfile.fcmToken = token!!
            }else{
                Log.d(TAG, "NEW USER PROFILE! ${auth.user?.uid!!} ${auth.user?.email ?: ""} anon:${auth.user?.isAnonymous}")
                userProfile = UserProfile(auth.user?.uid!!, auth.user?.email ?: "", auth.user?.isAnonymous!!, token!!)
            }

            // save this user profile locally (regardless)
            MDStorage.saveUserProfile(userProfile)
            // save or update remote
            MDRemote.saveProfile(userProfile)

            // Only email logins reach the subscription check. For example, onSignUpClicked passes
            // ("sign_up", "email"), so a new or linked account goes straight to onAuthComplete,
            // and so does an anonymous one.
            if(analyticsEvent == "login" && !userProfile.isAnon){
                checkRemoteWebSubscriptionStatus(userProfile)
            }
            else {
                //can only check if logged in account (email / cant anonymous have the email field)
                onAuthComplete()
            }
        })
    }

    /**
     * Makes two nested remote lookups, first the subscription and then the remote profile. Every
     * branch ends in onAuthComplete, either directly or from the OK button of an alert, so this
     * screen is always replaced once both callbacks return.
     */
    private fun checkRemoteWebSubscriptionStatus(userProfile:UserProfile){
        Log.d(TAG, "Alt. Remote checking web subscription status by grabbing remote user profile AND remote subscriptions")
        //1. dont assume anything, check with any remote saved UserProfile
        //2. check for payment from web (subscription), if no payment web subscription then done (MOVE ON)
        //3. otherwise check for device tokens and > max devices
        //4. if good then everything moves past subscription checks
        MDRemote.retrieveSubscriptions(userProfile.userID) {
            subModel->

            if(subModel == null){
                Log.d(TAG, "Subscription Document does not exist for "+userProfile.userID)
                onAuthComplete()

            }
            else{
                Log.d(TAG, "A. Retrieved remote user subscription $subModel")
                // A status below 1 is treated as having no paid web subscription, so no device or
                // date checks follow.
                if(subModel.status < 1){
                    Log.d(TAG, "No remote subscription status set (default unless web payment subscription)")
                    onAuthComplete()
                }
                else{
                    //B. RE-check device ids
                    MDRemote.retrieveProfile(userProfile.userID) { remoteProfile ->

                        var allowAccess = false
                        // addedDevice triggers a remote profile save at the end, and a non-empty
                        // message makes an alert appear before continuing.
                        var addedDevice = false
                        var message = ""
                        var title = ""

                        if(remoteProfile != null){
                            //drop empty device tokens
                            val uniqueTokens = remoteProfile.tokens.filterTo(ArrayList<String>(), { it.length > 0 })
                            remoteProfile.tokens = ArrayList(uniqueTokens)
                            Log.d(TAG, "B. Retrieved remote user profile $remoteProfile")
                            Log.d(TAG, "size "+remoteProfile.tokens.size)

                            // Within the limit, access is granted only when this device's token is
                            // already listed; an unlisted token leaves allowAccess false. Example
                            // with maxDevices 2: tokens [a, b] and fcmToken b gives access, and
                            // the check below (2 > 2) does not revoke it.
                            if(remoteProfile.tokens.size <= subModel.maxDevices){
                                //previously signed up, check if we're the same token
                                if(remoteProfile.tokens.contains(userProfile.fcmToken)){
                                    Log.d(TAG, "1. Device check valid, current token id in list, and within max devices ${remoteProfile.tokens.size}, max: ${subModel.maxDevices}")
                                    allowAccess = true
                                }
                            }else{
                                // Over the limit, access is first set true and the token is
                                // appended. With maxDevices 2 and three stored tokens, the list
                                // grows to 4, and the size check below then turns access off and
                                // sets the alert text.
                                Log.d(TAG, "2. Device check valid, current device token added to list. Saving userprofile to remote")
                                allowAccess = true
                                if(userProfile.fcmToken.length == 0) {
                                    //token is BLANK
                                    Log.d(TAG, "2b. FCM token is empty! cannot add device")
                                }else {
                                    remoteProfile.tokens.add(userProfile.fcmToken)
                                    addedDevice = true
                                }
                            }
                            if(remoteProfile.tokens.size > subModel.maxDevices){
                                Log.d(TAG, "3. Too many devices "+remoteProfile.tokens.size)
                                allowAccess = false
                                message = "The maximum number of devices for your premium web subscription is ${subModel.maxDevices}. Logout of your other devices."
                                title = "Subscription invalid for device"
                            }

                            if(allowAccess == true){
                                //C. RE-check due date on subscription
                                if (Date().compareTo(subModel.expire) <= 0) {
                                    Log.d(TAG, "Yes! Device + dates valid. Subscription expiration valid "+subModel.expire+", current: "+Date()+", status: "+userProfile.subscriptionStatus)
                                    userProfile.subscriptionExpire = subModel.expire
                                    // The expiry is kept as epoch milliseconds under
                                    // "webSubscriptionExpire" alongside the profile. Setting
                                    // addedDevice below forces the remote save of this updated
                                    // userProfile.
                                    MDStorage.saveSecureLongValue(userProfile.subscriptionExpire.time, "webSubscriptionExpire")
                                    userProfile.subscriptionStatus = subModel.status
                                    MDStorage.saveUserProfile(userProfile)
                                    allowAccess = true
                                    addedDevice = true
                                    message = "Thank you, your premium web subscription has been activated."
                                    title = "Subscription found"
                                }else{
                                    //not valid any more, reset to Not subscribed
                                    Log.d(TAG, "No! remote date expired for user")
                                    // Expired subscriptions are written back with status 0, so
                                    // later logins stop at the status < 1 check. No message is
                                    // set, so onAuthComplete runs without an alert.
                                    subModel.status = 0
                                    MDRemote.saveSubscriptions(subModel, userProfile.userID)
                                }
                            }

                            if(addedDevice == true){
                                Log.d(TAG, "Flagged a remote save here...")
                                MDRemote.saveProfile(userProfile)
                            }
                        }else{
                            Log.d(TAG, "Document does not exist for "+userProfile.userID)
                        }

                        // An alert appears only when one of the branches above set a message, and
                        // its OK button is the only way forward from it.
                        if(message.length > 0) {
                            alert(message, title) {
                                positiveButton(android.R.string.ok) {
                                    onAuthComplete()
                                }
                            }.show()
                        }else{
                            onAuthComplete()
                        }
                    }
                }
            }
        }
    }

    private fun isUserAnonymous() : Boolean{
        // True only when a Firebase user is signed in and that user is anonymous. With no current
        // user it returns false.
        if(MDRemote.fbAuth.currentUser != null &&  MDRemote.fbAuth.currentUser!!.isAnonymous){
            return true
        }
        return false
    }

    private fun isUserEmpty(user:UserProfile?) : Boolean{
        // A missing profile or a blank userID both count as empty. signOut writes a blank userID,
        // so a signed-out profile counts as empty here.
        if(user == null || user.userID.length == 0){
            return true
        }
        return false
    }

    private fun onAnonSignUpClicked(btn: View?){

        // The busy state is cleared by the complete listener below whatever the outcome. The
        // failure listener also shows the error.
        if(btn != null) setBusy(btn, true)
        toggleProgress(true)
        Log.d(TAG, "onAnonSignUpClicked")

        // An existing anonymous session is reused: a non-empty local profile plus an anonymous
        // Firebase user goes straight to MainActivity without refreshing the token or saving the
        // profile.
        if(!isUserEmpty(MDStorage.retrieveUserProfile()) && isUserAnonymous()){
            Log.d(TAG, "anon user already logged")
            onAuthComplete()
        }else {
            Log.d(TAG, "NEW first time user anon sign up")
            MDRemote.fbAuth.signInAnonymously()
                    .addOnCompleteListener { task ->
                        if(btn != null) setBusy(btn, false)
                        toggleProgress(false)
                    }
                    .addOnFailureListener{ e ->
                        error(e, "Auth sign up error")
                        toggleProgress(false)
                    }
                    .addOnSuccessListener { result ->
                        authCompleted(result, "sign_up", "anon")
                    }
        }
    }

    /**
     * Hides the overlay, stores 1 under "intro" and "intro2", opens MainActivity and finishes this
     * activity so that Back does not return to the login screen.
     */
    fun onAuthComplete() {
        toggleProgress(false)
        MDStorage.saveIntValue(1, "intro")
        MDStorage.saveIntValue(1, "intro2")
        startActivity<MainActivity>()
        finish()
    }

    /**
     * A null root is passed to inflate because the view is given to the dialog as its custom view
     * and has no parent yet.
     */
    @SuppressLint("InflateParams")
    private fun onForgotPasswordClicked(btn: View?) {
        // The email typed into the dialog is validated only when OK is pressed. An invalid address
        // shows an error and no reset request is sent.
        alert("A reset email will be sent with a link to enter new password", "Forgotten password") {
            val editBox = layoutInflater.inflate(R.layout.edit_reset, null)
            customView = editBox

            negativeButton(android.R.string.cancel) {}
            positiveButton(android.R.string.ok) {
                val textVal = (editBox.findViewById(R.id.edit_reset) as EditText).text.toString()
                if(!textVal.isValidEmail()){
                    error("Please enter valid email address", "Invalid email")
                }
                else{
                    //email valid, send the reset email
                    if(btn != null) setBusy(btn, true)
                    // The button's busy state is reset on completion whatever the result. The
                    // confirmation alert appears only on success.
                    MDRemote.fbAuth
                            .sendPasswordResetEmail(textVal)
                            .addOnCompleteListener {
                                task ->
                                if(btn != null) setBusy(btn, false)
                            }.addOnFailureListener {e->
                                error(e, "Error sending password")
                            }.addOnSuccessListener {
                                alert("Check your email to reset password", "Reset password sent") {
                                    positiveButton(android.R.string.ok) {}
                                }.show()
                            }
                }
            }
        }.show()
    }

    /**
     * Validation stops at the first failure, before any busy state is set, so an invalid email or
     * an empty password leaves the screen untouched apart from the error dialog.
     */
    private fun onSignInClicked(btn: View?) {
        hideKeyboard()
        if(!(findViewById(R.id.edit_email) as EditText).text.toString().isValidEmail()){
            error("Please enter valid email address", "Invalid email")
            return
        }

        if((findViewById(R.id.edit_password) as EditText).text.toString().length == 0){
            error("Please enter valid password.", "Invalid password")
            return
        }

        (findViewById(R.id.edit_email) as EditText).clearFocus()
        (findViewById(R.id.edit_password) as EditText).clearFocus()

        if(btn != null) setBusy(btn, true)
        toggleProgress(true)

        // The email and password are read from the fields again at call time. On success,
        // authCompleted receives ("login", "email"), which is the only path into
        // checkRemoteWebSubscriptionStatus.
        MDRemote.fbAuth.signInWithEmailAndPassword((findViewById(R.id.edit_email) as EditText).text.toString(), (findViewById(R.id.edit_password) as EditText).text.toString())
                .addOnCompleteListener { task ->
                    if(btn != null) setBusy(btn, false)
                    toggleProgress(false)
                }
                .addOnFailureListener{ e ->
                    toggleProgress(false)
                    error(e, "Auth sign in error")
                }
                .addOnSuccessListener { result ->
                    authCompleted(result,"login", "email")
                }
    }

    private fun onSignUpClicked(btn: View?) {
        hideKeyboard()
        // The rules run as an else-if chain, so only the first failure is reported. For example, a
        // bad email combined with mismatched passwords shows only "Invalid email".
        if(!(findViewById(R.id.edit_email) as EditText).text.toString().isValidEmail()){
            error("Please enter valid email address", "Invalid email")
        }
        else if((findViewById(R.id.edit_password) as EditText).text.toString().length == 0){
            error("Please enter valid password.", "Invalid password")
        }

        else if( (findViewById(R.id.edit_password) as EditText).text.toString() != (findViewById(R.id.edit_confirm) as EditText).text.toString()){
            error("Password does not match, please enter same password in both fields.", "Confirm password")
        }
        else{
            //match, proceed to sign up
            (findViewById(R.id.edit_email) as EditText).clearFocus()
            (findViewById(R.id.edit_password) as EditText).clearFocus()
            (findViewById(R.id.edit_confirm) as EditText).clearFocus()
            if(btn != null) setBusy(btn, true)
            toggleProgress(true)

            // An anonymous session is upgraded by linking an email credential, so the same uid is
            // kept. authCompleted then updates the existing local profile's isAnon to false.
            if(isUserAnonymous()){
                Log.d(TAG, "Anon account signup requires linking (not creating)")

                if(MDRemote.fbAuth.currentUser != null) {
                    val credential = EmailAuthProvider.getCredential((findViewById(R.id.edit_email) as EditText).text.toString(), (findViewById(R.id.edit_password) as EditText).text.toString())

                    MDRemote.fbAuth.currentUser?.linkWithCredential(credential)
                            ?.addOnCompleteListener {
                                task ->
                                if (btn != null) setBusy(btn, false)
                                toggleProgress(false)
                            }?.addOnFailureListener { e ->
                                toggleProgress(false)
                                error(e, "Auth anon sign up error")
                            }?.addOnSuccessListener { result ->
                                Log.d(TAG, "linkAndRetrieveData auth account complete")
                                authCompleted(result,"sign_up", "email")
                            }
                }
            }else{
                // Without an anonymous session a new email account is created, and its result
                // takes the same authCompleted path as a linked account.
                MDRemote.fbAuth
                        .createUserWithEmailAndPassword((findViewById(R.id.edit_email) as EditText).text.toString(), (findViewById(R.id.edit_password) as EditText).text.toString())
                        .addOnCompleteListener {
                            task ->
                            if(btn != null) setBusy(btn, false)
                            toggleProgress(false)
                        }.addOnFailureListener {e->
                            toggleProgress(false)
                            error(e, "Auth sign up error")
                        }.addOnSuccessListener {
                            result->
                                authCompleted(result,"sign_up", "email")
                        }
            }
        }
    }

    //need to logout NON anon accounts only
    private fun signOut(){
        // Anonymous users are never signed out. A non-anonymous user with a stored profile has
        // their device token removed remotely first. Without a local profile, Firebase sign-out
        // happens right away.
        if(MDRemote.fbAuth.currentUser != null) {
            Log.d(TAG, "auto logging out user " + MDRemote.fbAuth.currentUser!!.uid + " " + MDRemote.fbAuth.currentUser!!.email)

            val user = MDStorage.retrieveUserProfile()
            if (!isUserAnonymous()) {
                if (user != null) {
                    // Firebase sign-out and the local reset run inside the removal callback
                    // whatever saved reports, so they happen only after the remote call answers.
                    MDRemote.removeDeviceToken(user.fcmToken, user.userID, { saved ->
                        Log.d(TAG, "success removing device: "+saved)
                        MDRemote.fbAuth.signOut()

                        user.email = ""
                        user.userID = ""
                        user.fcmToken = ""
                        // Setting the expiry to the current time means the stored web subscription
                        // expiry has already passed when the profile is next read.
                        user.subscriptionExpire = Date()
                        MDStorage.saveSecureLongValue(user.subscriptionExpire.time, "webSubscriptionExpire")
                        MDStorage.saveUserProfile(user)
                    })
                } else {
                    MDRemote.fbAuth.signOut()
                }
            } else {
                Log.d(TAG, "* Anonymous user account- DO NOT LOGOUT! There is only 1 device id and fcm token.")
            }
        }
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard using the focused
     * view's window token.
     */
    fun hideKeyboard(){
        currentFocus?.let{
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "LoginActivity onActivityResult $resultCode $data")
        // Onboarding is marked as seen whatever the resultCode, so leaving it early also stops it
        // from reopening, because onCreate only launches it while "onboarding_seen" is null.
        if(requestCode == REQ_ONBOARDING) {
            //done with onboarding
            MDStorage.saveValue(true.toString(), "onboarding_seen")
        }
    }

    /**
     * The "signup" and "logout" extras decide whether a signed-in user stays on this screen. A
     * true "logout" runs signOut before the current-user check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var forcingSignup = false
        var forcingLogout = false
        Log.d(TAG, "LoginActivity checking intent extras for forced logout")
        if(intent.extras != null){
            Log.d(TAG, "HAS EXTRAS DATA: intent extras {"+intent.extras+".extras?.toString()}")
            if (intent.extras.containsKey("signup")) { //force signup
                forcingSignup = intent.extras.getBoolean("signup")
                Log.d(TAG, "FORCE SIGNUP FLAG: intent extras {"+forcingSignup+")}")
            }

            if (intent.extras.containsKey("logout")) { //force logout
                forcingLogout = intent.extras.getBoolean("logout")
                Log.d(TAG, "FORCE LOGOUT FLAG: intent extras {"+forcingLogout+")}")

                if(forcingLogout){
                    signOut()//automatic
                }
            }
        }

        if(MDRemote.fbAuth.currentUser != null) {
            Log.d(TAG, "LoginActivity user already exists for " + MDRemote.fbAuth.currentUser!!.uid + " " + MDRemote.fbAuth.currentUser!!.email + " ")

            // forcingLogout keeps the screen open because signOut's Firebase sign-out runs later
            // in a callback, or never for anonymous users, so currentUser can still be set at this
            // point.
            val forceStay = forcingSignup || forcingLogout //otherwise auto exit to main activity and dont show this view
            Log.d(TAG, "forceSignup: "+forcingSignup+", forceLogout: "+forcingLogout)
            if(!forceStay){
                startActivity<MainActivity>()
                finish()
                return
            }
        }

        (findViewById(R.id.radiogroup_signup_login) as RadioGroup).setOnCheckedChangeListener { rgroup, id ->
            when(id){
                // Flipper child 0 is the sign-up page and child 1 is the login page. Checking a
                // radio button below fires this listener, which is why it is registered first.
                R.id.radio_signup ->{
                    val flipper = findViewById(R.id.flipper) as ViewFlipper
                    flipper.setDisplayedChild(0)
                }
                R.id.radio_login ->{
                    val flipper = findViewById(R.id.flipper) as ViewFlipper
                    flipper.setDisplayedChild(1)
                }
            }
        }

        val signUpBtn = findViewById(R.id.btn_register) as Button
        // Each handler receives the clicked view so it can mark that button busy while its auth
        // task runs.
        signUpBtn.setOnClickListener(){onSignUpClicked(it)}

        val anonSignUpBtn = findViewById(R.id.btn_skip) as Button
        anonSignUpBtn.setOnClickListener(){onAnonSignUpClicked(it)}

        val signInBtn = findViewById(R.id.btn_login) as Button
        signInBtn.setOnClickListener(){onSignInClicked(it)}

        val forgotPassBtn = findViewById(R.id.btn_forgot_password) as TextView
        forgotPassBtn.setOnClickListener(){onForgotPasswordClicked(it)}

        //onboarding
        if(MDStorage.retrieveValue("onboarding_seen") == null){
            // On first run, onboarding opens on top of this screen for a result, and the sign-up
            // page is selected underneath it.
            startActivityForResult<OnboardingActivity>(REQ_ONBOARDING)
            //onboarding takes you to signup
            (findViewById(R.id.radiogroup_signup_login) as RadioGroup).check(R.id.radio_signup)
        }
        else{
            // After onboarding has been seen, the login page is the default unless the "signup"
            // extra asked for sign-up.
            if(forcingSignup){ //force signup
                (findViewById(R.id.radiogroup_signup_login) as RadioGroup).check(R.id.radio_signup)
            }
            else {
                (findViewById(R.id.radiogroup_signup_login) as RadioGroup).check(R.id.radio_login)
            }
        }
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout space. Each handler's complete listener
     * calls this with false once a task finishes.
     */
    fun toggleProgress(busy:Boolean){
        if(busy == true) {
            val progView = findViewById(R.id.progress_login_view) as FrameLayout
            progView.visibility = View.VISIBLE
        }else{
            val progView = findViewById(R.id.progress_login_view) as FrameLayout
            progView.visibility = View.INVISIBLE
        }
    }

    companion object {

        private val emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}".toRegex()
        fun String.isValidEmail() = emailRegex.matches(this)

        /**
         * Request code passed to startActivityForResult for onboarding and matched in
         * onActivityResult.
         */
        const val REQ_ONBOARDING = 1920
    }
}
