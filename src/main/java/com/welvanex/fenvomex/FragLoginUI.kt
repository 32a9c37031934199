/*
 * Builds a login screen in code with Anko. The screen is a scrolling column holding a logo, email
 * and password fields, a forgot-password link, a row with sign-up and login buttons, and a bottom
 * row of Facebook, create-account and Google controls. createView assigns each interactive view to
 * a lateinit field as it builds the tree. Callers must therefore call createView before reading
 * any field, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.welvanex.fenvomex

import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.facebook.login.widget.LoginButton

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * T is only passed through to AnkoContext, so the same layout can be built for any owner type.
 */
class FragLoginUI<T> : AnkoComponent<T> {

    /**
     * This is a RelativeLayout holding an icon and a label, not a Button, so click handling
     * belongs on the whole container.
     */
    lateinit var btnFb: RelativeLayout
    lateinit var btnLogin: Button
    /**
     * This view is built with visibility GONE, so the user never sees it; btnFb is the visible
     * Facebook control.
     */
    lateinit var btnFab: LoginButton
    lateinit var btnGoogle: RelativeLayout
    lateinit var btnCreate: Button
    lateinit var btnSignUp: Button

    lateinit var txtEmail: EditText
    lateinit var txtPassword: EditText
    lateinit var txtForgotPass: TextView

    override fun createView(ui: AnkoContext<T>): ScrollView {
        with(ui) {
            return scrollView {
                // Fill-viewport stretches the column to at least the screen height, which gives
                // the weighted spacer below some leftover space to claim.
                isFillViewport = true
                verticalLayout {
                    id = R.id.llContainer
                    padding = dip(20)
                    // With weightSum fixed at 1, the spacer's 0.08 weight takes 8% of the leftover
                    // height. For example, 1000px of leftover gives an 80px gap, and the other
                    // 920px stays unassigned.
                    weightSum = 1f
                    backgroundResource = R.color.colorPrimary

                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.drawable.bible_memory_logo) {
                        }.lparams(width = matchParent, height = matchParent)
                    }.lparams(width = matchParent, height = dip(80)) {
                    }

                    view {
                    }.lparams(wrapContent, 0, 0.08f)

                    // include inflates the shared et_custom_anko layout and casts it to EditText,
                    // and each call makes a separate instance. The block then overrides the hint
                    // and input type for the email field only.
                    txtEmail = include<EditText>(R.layout.et_custom_anko) {
                        hintResource = R.string.email_address
                        inputType = 32
                    }

                    // No hint or input type is set here, so the password field keeps whatever the
                    // shared layout defines.
                    txtPassword = include<EditText>(R.layout.et_custom_anko) {
                    }

                    txtForgotPass = textView {
                        gravity = Gravity.END
                        // getColor(id, theme) exists only from API 23, and the one-argument form
                        // is deprecated there. The same API-level split repeats for every colored
                        // view below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textColor = resources.getColor(R.color.maroon, null)
                        } else {
                            @Suppress("DEPRECATION")
                            textColor = resources.getColor(R.color.maroon)
                        }
                        // setPadding takes raw pixels, not dip, so this 10px spacing changes with
                        // screen density. The same holds for the plain-number margins further
                        // down.
                        setPadding(0, 10, 0, 10)
                        setText(R.string.forgot_password)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        // Layout gravity RIGHT moves the wrap-content link to the column's right
                        // edge, while the gravity END above only aligns text inside it.
                        gravity = Gravity.RIGHT
                        topMargin = dip(10)
                    }

                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL
                        // Both buttons use width 0 and weight 1 out of 2, so each gets half the
                        // row. On a 400px row that is 200px each, less the 5px inner margins.
                        weightSum = 2f
                        gravity = Gravity.CENTER_HORIZONTAL
                        btnSignUp = button {
                            backgroundResource = R.drawable.btn_rounded_rect
                            setText(R.string.register_signup_btn)
                        }.lparams(width = 0, height = wrapContent, weight = 1f) {
                            rightMargin = 5
                        }

                        btnLogin = button() {
                            backgroundResource = R.drawable.btn_rounded_rect
                            setText(R.string.login_btn)
                        }.lparams(width = 0, height = wrapContent, weight = 1f) {
                            leftMargin = 5
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        topMargin = dip(25)
                    }

                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL
                        // weightSum stays 3 even though btnGoogle is GONE, so the two visible
                        // controls each take one third and the last third stays empty.
                        weightSum = 3f
                        // BOTTOM gravity lines the three controls up along the row's lower edge.
                        gravity = Gravity.BOTTOM
                        // The Facebook LoginButton asks only for the email read permission. GONE
                        // means it takes no space and does not count toward the row's weights.
                        btnFab = include<LoginButton>(R.layout.btn_fb) {
                            setReadPermissions("email")
                            visibility = View.GONE
                        }

                        btnFb = relativeLayout {
                            imageView {
                                // This id lets the label be positioned below the icon through
                                // addRule. Ids 1 and 2 only need to be unique within their own
                                // RelativeLayout.
                                id = 1
                                scaleType = ImageView.ScaleType.CENTER_INSIDE
                                imageResource = R.drawable.icon_fb
                            }.lparams(width = matchParent, height = dip(50)) {

                            }

                            textView {
                                textResource = R.string.btn_fb_text
                                maxLines = 2
                                gravity = Gravity.CENTER_HORIZONTAL
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    textColor = resources.getColor(R.color.blue_fb, null)
                                } else {
                                    @Suppress("DEPRECATION")
                                    textColor = resources.getColor(R.color.blue_fb)
                                }
                            }.lparams(width = wrapContent, height = wrapContent) {
                                topMargin = 10
                                gravity = Gravity.CENTER_HORIZONTAL
                                // BELOW with id 1 places the label under the 50dip icon, and the
                                // label is then centered horizontally.
                                addRule(RelativeLayout.BELOW, 1)
                            }

                        }.lparams(width = 0, height = matchParent, weight = 1f) {
                        }

                        btnCreate = button {
                            isAllCaps = false
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                textColor = resources.getColor(R.color.maroon, null)
                            } else {
                                @Suppress("DEPRECATION")
                                textColor = resources.getColor(R.color.maroon)
                            }

                            // Clearing the background makes this button draw as plain maroon text,
                            // and isAllCaps false keeps the string's own casing.
                            backgroundDrawable = null
                            setText(R.string.login_create)

                        }.lparams(width = 0, height = matchParent, weight = 1f) {
                            // This bottom margin in raw pixels raises the create button's text
                            // area above the row's bottom edge.
                            bottomMargin = 20
                        }

                        btnGoogle = relativeLayout {
                            // The Google control is built but hidden, and its icon and label use
                            // the same BELOW layout as the Facebook one.
                            visibility = View.GONE
                            imageView {
                                id = 2
                                scaleType = ImageView.ScaleType.CENTER_INSIDE
                                imageResource = R.drawable.icon_google
                            }.lparams(width = matchParent, height = dip(50)) {
                            }

                            textView {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    textColor = resources.getColor(R.color.red_google, null)
                                } else {
                                    @Suppress("DEPRECATION")
                                    textColor = resources.getColor(R.color.red_google)
                                }
                                textResource = R.string.btn_google_text
                                maxLines = 2
                                gravity = Gravity.CENTER_HORIZONTAL

                            }.lparams(width = wrapContent, height = wrapContent) {
                                gravity = Gravity.CENTER_HORIZONTAL
                                topMargin = 10
                                addRule(RelativeLayout.BELOW, 2)
                            }
                        }.lparams(width = 0, height = matchParent, weight = 1f) {
                        }

                    }.lparams(width = matchParent, height = wrapContent) {
                        // This is a 40px raw-pixel gap above the bottom row, unlike the dip-based
                        // margins used higher up.
                        topMargin = 40
                    }
                }
            }
        }
    }
}
