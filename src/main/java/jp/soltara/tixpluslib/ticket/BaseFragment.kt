package jp.soltara.tixpluslib.ticket

import androidx.fragment.app.Fragment

/**
 * Base of the SDK's ticket screens.
 */
open class BaseFragment : Fragment()
