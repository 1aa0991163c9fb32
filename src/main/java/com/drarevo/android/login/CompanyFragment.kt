/*
 * Hands the company view to LoginActivity when it is created and again before it is destroyed, so
 * the activity can bind and release it.
 */
package com.drarevo.android.login

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.drarevo.android.R

class CompanyFragment : Fragment(R.layout.fragment_company) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? LoginActivity)?.onCompanyViewCreated(view)
    }

    override fun onDestroyView() {
        // This runs before super so the view still exists when it is handed over.
        view?.let { (activity as? LoginActivity)?.onCompanyViewDestroyed(it) }
        super.onDestroyView()
    }
}
