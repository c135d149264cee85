/*
 * Hosts the screen that records an answer to a question and connects its views to
 * MessageRecordingViewModel. Clicks go straight to the view model, and the toggles, switches and
 * enabled states are then set only from its LiveData, so the view model holds the screen's state.
 * The view model's one-shot navigation events are turned into intents for e-mail, camera, picker
 * or player. Videos that come back as activity results are handed to the view model. An intent no
 * app can handle is logged instead of thrown.
 */
package com.calravel.pma.feature.messagerecording.view

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.calravel.R
import com.calravel.app.BaseFragment
import com.calravel.pma.common.android.data.Intents
import com.calravel.pma.core.navigation.NavigationRequest
import com.calravel.pma.core.navigation.NavigationRequests
import com.calravel.pma.feature.messagerecording.presenter.MessageRecordingViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Records a message that answers a question (as audio, or as a video taken with the camera or
 * picked from the device) and sends it by e-mail. Opened through the router with [Arguments].
 */
@AndroidEntryPoint(BaseFragment::class)
class MessageRecordingFragment : Hilt_MessageRecordingFragment(R.layout.fragment_message_recording) {

    /** What the screen opens with: the question the message answers. */
    class Arguments(val question: String) {

        /** The request that opens the screen with these arguments. */
        fun request(): NavigationRequest =
            NavigationRequests.fragment(MessageRecordingFragment::class.java, bundleOf(KEY_QUESTION to question))
    }

    private lateinit var vm: MessageRecordingViewModel

    /**
     * Only a grant goes on to the same toggle the click asked for; a refusal leaves the recorder
     * as it was.
     */
    private val askToRecord = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.onUserClickRecordToggle()
    }

    /** The camera's or the picker's video comes back here. */
    private val videoResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }?.let(vm::onUserCapturedVideo)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is scoped to the fragment, so it outlives a recreated view; the question
        // is set again from the arguments each time and is null without them.
        vm = ViewModelProvider(this)[MessageRecordingViewModel::class.java]
        vm.question = arguments?.getString(KEY_QUESTION)
        actionBar?.setTitle(R.string.page_message_recording)
        view.findViewById<TextView>(R.id.question).text = vm.question

        val record = view.findViewById<CompoundButton>(R.id.record_toggle)
        val replay = view.findViewById<CompoundButton>(R.id.replay_toggle)
        val send = view.findViewById<Button>(R.id.send_button)
        val animation = view.findViewById<AnimationView>(R.id.recording_animation)
        // A toggle shows what the recorder does, not the click.
        record.setOnClickListener {
            // The click has already flipped isChecked; putting it back means the test below reads
            // whether a take is under way, so an unchecked toggle means this click would start
            // one.
            record.isChecked = vm.recordToggle.value == true
            // Permission is asked only when a take would start in audio mode; stopping a take, or
            // any other mode, goes straight to the view model.
            if (vm.audioModeSwitchEnabled.value == true && !record.isChecked &&
                ContextCompat.checkSelfPermission(requireContext(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) askToRecord.launch(RECORD_AUDIO)
            else vm.onUserClickRecordToggle()
        }
        replay.setOnClickListener {
            // Reverted like the record toggle, so only the replayToggle observer changes it.
            replay.isChecked = vm.replayToggle.value == true
            vm.onUserClickReplayToggle()
        }
        send.setOnClickListener { vm.onUserClickSendButton() }

        val owner = viewLifecycleOwner
        // The recording animation follows the same flag as the record toggle.
        vm.recordToggle.observe(owner) { record.isChecked = it; animation.animate = it }
        vm.replayToggle.observe(owner) { replay.isChecked = it }
        // Replay and send share one enabled flag.
        vm.buttonsEnabled.observe(owner) { replay.isEnabled = it; send.isEnabled = it }
        // Each mode switch is wired the same way: its click only reports to the view model, and
        // its checked state comes only from its LiveData.
        for ((id, selected, click) in listOf(
            Triple(R.id.audio_mode, vm.audioModeSwitchEnabled, vm::onUserClickAudioModeSwitch),
            Triple(R.id.video_mode, vm.videoModeSwitchEnabled, vm::onUserClickVideoModeSwitch),
            Triple(R.id.browse_mode, vm.browseModeSwitchEnabled, vm::onUserClickBrowseModeSwitch),
        )) {
            val switch = view.findViewById<CompoundButton>(id)
            switch.setOnClickListener { click() }
            selected.observe(owner) { switch.isChecked = it }
        }

        vm.navigateEmail.once {
            // The e-mail is built from the event's text, receiver, subject and attachment, then
            // offered through a chooser.
            val email = Intents.email(it.text.toString(), arrayOf(it.receiver), null, null, it.subject, it.attachment)
            start(Intent.createChooser(email, getString(R.string.email_send)))
        }
        // With no output uri given, the capture app returns the video's uri in the result's data,
        // which videoResult reads.
        vm.navigateVideoRecorder.once { takeVideo(Intent(MediaStore.ACTION_VIDEO_CAPTURE)) }
        vm.navigateVideoPicker.once {
            takeVideo(Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE))
        }
        vm.navigateVideoPlayer.once {
            // The read grant lets the viewing app open the uri through this app's access.
            start(Intent(Intent.ACTION_VIEW).setDataAndType(it, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    /** Handles each event once: a view made again doesn't repeat it. */
    private fun <T> MutableLiveData<T>.once(go: (T & Any) -> Unit) = observe(viewLifecycleOwner) {
        // Clearing value before handling means a view made again sees null and skips the event;
        // the clear also notifies this observer with null, which this check drops.
        if (it != null) {
            value = null
            go(it)
        }
    }

    /**
     * Catching ActivityNotFoundException keeps a device without an e-mail or video app from
     * failing here.
     */
    private fun start(intent: Intent) = try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No app for $intent", e)
    }

    private fun takeVideo(intent: Intent) = try {
        // The chosen video comes back to videoResult, which passes it on only with RESULT_OK and a
        // data uri.
        videoResult.launch(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No app for $intent", e)
    }

    private companion object {
        const val TAG = "MessageRecording"
        /**
         * Written by Arguments.request() and read in onViewCreated; the class name prefix keeps
         * the key apart from other bundle entries.
         */
        val KEY_QUESTION = Arguments::class.qualifiedName + ".question"
    }
}

/**
 * This text as the start of a file name, followed by [time]: letters and digits kept, any run of
 * other characters made one "_", at most 40 characters of it.
 */
fun String.adjustRecordFileName(time: LocalDateTime): String =
    replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_').take(40) + "_" +
        time.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
