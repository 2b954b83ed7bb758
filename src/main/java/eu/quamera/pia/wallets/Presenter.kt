/*
 * Wraps either an activity or a fragment, and each constructor sets exactly one of them and leaves
 * the other null. activity() and context() resolve through the fragment's host activity when no
 * activity was given, and throw IllegalAccessError if that fragment is not attached. startActivity
 * forwards the intent to whichever one is set.
 */
package eu.quamera.pia.wallets

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Specify what will be presenting the process.
 */
class Presenter {
    private val activity: Activity?
    private val fragment: Fragment?

    constructor(activity: Activity) {
        this.activity = activity
        this.fragment = null
    }

    constructor(fragment: Fragment) {
        this.fragment = fragment
        this.activity = null
    }

    @Throws(IllegalAccessError::class)
    fun activity(): Activity {
        // With no activity, the constructors guarantee a fragment, so the !! holds; the check
        // catches a fragment that has no host activity yet or any more.
        if (activity == null && fragment!!.activity == null) {
            throw IllegalAccessError("The fragment activity returned null. $fragment")
        }
        return activity ?: fragment!!.activity!!
    }

    @Throws(IllegalAccessError::class)
    fun context(): Context {
        if (activity == null && fragment!!.activity == null) {
            throw IllegalAccessError("The fragment context returned null. $fragment")
        }
        // For a fragment this returns the host activity's baseContext, not the activity itself.
        return activity ?: fragment!!.activity!!.baseContext
    }

    fun startActivity(intent: Intent) {
        // Only one of the two is non-null, so the intent is started exactly once.
        activity?.startActivity(intent)
        fragment?.startActivity(intent)
    }
}
