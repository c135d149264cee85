package com.calravel.pma.feature.main.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.calravel.App
import com.calravel.R
import com.calravel.pma.feature.main.presenter.AccountSettingsViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * Account settings: the listener's login as the station API knows it, and the deletion of the
 * account. Once the station API has taken the deletion, the app restarts into the start gate,
 * which follows the deletion and goes on as for a new listener.
 */
@AndroidEntryPoint(Fragment::class)
class AccountSettingsFragment : Hilt_AccountSettingsFragment(R.layout.fragment_account_settings) {

    private val viewModels = AccountSettingsFragmentProvider(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.page_account_settings)
        val vm = ViewModelProvider(viewModels())[AccountSettingsViewModel::class.java]
        val login = view.findViewById<TextView>(R.id.account_login)
        val delete = view.findViewById<View>(R.id.account_delete)
        // Without an account the login LiveData never emits, so the text is set here and delete
        // stays hidden.
        if (!vm.hasAccount) login.setText(R.string.account_none)
        delete.isVisible = vm.hasAccount
        vm.login.observe(viewLifecycleOwner) { login.text = getString(R.string.account_login, it) }
        delete.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.account_delete_confirm)
                .setPositiveButton(R.string.account_delete) { _, _ ->
                    delete.isEnabled = false
                    // The button stays disabled while the request runs, so the deletion isn't sent
                    // twice. A failure enables it again.
                    vm.deleteAccount()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        vm.deleted.observe(viewLifecycleOwner) { deleted ->
            if (deleted) {
                // The initialization restarts before the app does, so the start gate runs anew and
                // sees the deletion.
                App.ctx().initialization.restart()
                App.restart(false)
            } else {
                delete.isEnabled = true
                Toast.makeText(requireContext(), R.string.account_delete_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}
