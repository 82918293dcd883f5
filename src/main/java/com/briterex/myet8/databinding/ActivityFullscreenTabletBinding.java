/*
 * Gives typed access to the activity_fullscreen_tablet layout, with the same fields, id lookups
 * and failure behaviour as the phone binding above; only the inflated layout resource differs.
 * inflate builds the tree and hands its root to bind. bind resolves twenty-four descendants by id
 * in a fixed order, reuses the root as layoutRoot, and only then calls the private constructor.
 * Any absent id aborts the whole bind with a NullPointerException naming that id, so no caller
 * holds a binding with a null field.
 */
package com.briterex.myet8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.briterex.myet8.R;

public final class ActivityFullscreenTabletBinding implements ViewBinding {
  /**
   * The root the tree was inflated or bound from. getRoot returns it, and layoutRoot refers to the
   * same object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bDebugAudioSourceSwitch;

  @NonNull
  public final FrameLayout flAudioSourceRadioGroup;

  @NonNull
  public final FrameLayout layoutRoot;

  @NonNull
  public final FrameLayout layoutWebContainer;

  @NonNull
  public final LinearLayout llDebugAudioSourceSetting;

  @NonNull
  public final ImageView loadingImageView;

  @NonNull
  public final View loadingViewBg;

  @NonNull
  public final RadioButton rbASCamcorder;

  @NonNull
  public final RadioButton rbASDefault;

  @NonNull
  public final RadioButton rbASMic;

  @NonNull
  public final RadioButton rbASRemoteSubmix;

  @NonNull
  public final RadioButton rbASUnprocessed;

  @NonNull
  public final RadioButton rbASVoiceCall;

  @NonNull
  public final RadioButton rbASVoiceCommunication;

  @NonNull
  public final RadioButton rbASVoiceDownlink;

  @NonNull
  public final RadioButton rbASVoicePerformance;

  @NonNull
  public final RadioButton rbASVoiceRecognition;

  @NonNull
  public final RadioButton rbASVoiceUplink;

  @NonNull
  public final RadioGroup rgAudioSelector;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ConstraintLayout videoContainer;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final View viewNavbarBg;

  @NonNull
  public final View viewStatusbarBg;

  @NonNull
  public final WebView viewWeb;

  /**
   * Private; built only by bind, once every lookup has returned non-null.
   */
  private ActivityFullscreenTabletBinding(@NonNull FrameLayout rootView,
      @NonNull Button bDebugAudioSourceSwitch, @NonNull FrameLayout flAudioSourceRadioGroup,
      @NonNull FrameLayout layoutRoot, @NonNull FrameLayout layoutWebContainer,
      @NonNull LinearLayout llDebugAudioSourceSetting, @NonNull ImageView loadingImageView,
      @NonNull View loadingViewBg, @NonNull RadioButton rbASCamcorder,
      @NonNull RadioButton rbASDefault, @NonNull RadioButton rbASMic,
      @NonNull RadioButton rbASRemoteSubmix, @NonNull RadioButton rbASUnprocessed,
      @NonNull RadioButton rbASVoiceCall, @NonNull RadioButton rbASVoiceCommunication,
      @NonNull RadioButton rbASVoiceDownlink, @NonNull RadioButton rbASVoicePerformance,
      @NonNull RadioButton rbASVoiceRecognition, @NonNull RadioButton rbASVoiceUplink,
      @NonNull RadioGroup rgAudioSelector, @NonNull TextView textView,
      @NonNull ConstraintLayout videoContainer, @NonNull VideoView videoView,
      @NonNull View viewNavbarBg, @NonNull View viewStatusbarBg, @NonNull WebView viewWeb) {
    // Each field is final and set once here, so the binding stays tied to the single tree passed
    // to bind.
    this.rootView = rootView;
    this.bDebugAudioSourceSwitch = bDebugAudioSourceSwitch;
    this.flAudioSourceRadioGroup = flAudioSourceRadioGroup;
    this.layoutRoot = layoutRoot;
    this.layoutWebContainer = layoutWebContainer;
    this.llDebugAudioSourceSetting = llDebugAudioSourceSetting;
    this.loadingImageView = loadingImageView;
    this.loadingViewBg = loadingViewBg;
    this.rbASCamcorder = rbASCamcorder;
    this.rbASDefault = rbASDefault;
    this.rbASMic = rbASMic;
    this.rbASRemoteSubmix = rbASRemoteSubmix;
    this.rbASUnprocessed = rbASUnprocessed;
    this.rbASVoiceCall = rbASVoiceCall;
    this.rbASVoiceCommunication = rbASVoiceCommunication;
    this.rbASVoiceDownlink = rbASVoiceDownlink;
    this.rbASVoicePerformance = rbASVoicePerformance;
    this.rbASVoiceRecognition = rbASVoiceRecognition;
    this.rbASVoiceUplink = rbASVoiceUplink;
    this.rgAudioSelector = rgAudioSelector;
    this.textView = textView;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
    this.viewNavbarBg = viewNavbarBg;
    this.viewStatusbarBg = viewStatusbarBg;
    this.viewWeb = viewWeb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenTabletBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, and attaching happens separately through addView, so the return
    // value is the inflated root rather than parent. With attachToParent true, parent must be
    // non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_fullscreen_tablet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenTabletBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The labeled block is a single exit: each failed lookup breaks out to the throw below, with
      // id still set to that lookup.
      id = R.id.b_debug_audio_source_switch;
      Button bDebugAudioSourceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bDebugAudioSourceSwitch == null) {
        break missingId;
      }

      id = R.id.fl_audio_source_radio_group;
      FrameLayout flAudioSourceRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (flAudioSourceRadioGroup == null) {
        break missingId;
      }

      // The root is assigned to layoutRoot without an id search or null check. The cast throws
      // ClassCastException when the root is not a FrameLayout.
      FrameLayout layoutRoot = (FrameLayout) rootView;

      id = R.id.layout_web_container;
      FrameLayout layoutWebContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutWebContainer == null) {
        break missingId;
      }

      id = R.id.ll_debug_audio_source_setting;
      LinearLayout llDebugAudioSourceSetting = ViewBindings.findChildViewById(rootView, id);
      if (llDebugAudioSourceSetting == null) {
        break missingId;
      }

      id = R.id.loading_imageView;
      ImageView loadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (loadingImageView == null) {
        break missingId;
      }

      id = R.id.loading_view_bg;
      View loadingViewBg = ViewBindings.findChildViewById(rootView, id);
      if (loadingViewBg == null) {
        break missingId;
      }

      // Radio-button lookups follow the field order, and the first absent one is the one reported.
      id = R.id.rb_a_s_camcorder;
      RadioButton rbASCamcorder = ViewBindings.findChildViewById(rootView, id);
      if (rbASCamcorder == null) {
        break missingId;
      }

      id = R.id.rb_a_s_default;
      RadioButton rbASDefault = ViewBindings.findChildViewById(rootView, id);
      if (rbASDefault == null) {
        break missingId;
      }

      id = R.id.rb_a_s_mic;
      RadioButton rbASMic = ViewBindings.findChildViewById(rootView, id);
      if (rbASMic == null) {
        break missingId;
      }

      id = R.id.rb_a_s_remote_submix;
      RadioButton rbASRemoteSubmix = ViewBindings.findChildViewById(rootView, id);
      if (rbASRemoteSubmix == null) {
        break missingId;
      }

      id = R.id.rb_a_s_unprocessed;
      RadioButton rbASUnprocessed = ViewBindings.findChildViewById(rootView, id);
      if (rbASUnprocessed == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_call;
      RadioButton rbASVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceCall == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_communication;
      RadioButton rbASVoiceCommunication = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceCommunication == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_downlink;
      RadioButton rbASVoiceDownlink = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceDownlink == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_performance;
      RadioButton rbASVoicePerformance = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoicePerformance == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_recognition;
      RadioButton rbASVoiceRecognition = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceRecognition == null) {
        break missingId;
      }

      id = R.id.rb_a_s_voice_uplink;
      RadioButton rbASVoiceUplink = ViewBindings.findChildViewById(rootView, id);
      if (rbASVoiceUplink == null) {
        break missingId;
      }

      // The RadioGroup is looked up only after all eleven buttons, so a missing group is reported
      // only when every button was found.
      id = R.id.rg_audio_selector;
      RadioGroup rgAudioSelector = ViewBindings.findChildViewById(rootView, id);
      if (rgAudioSelector == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The generic lookup result is cast to ConstraintLayout on assignment. A view with this id
      // but another type throws ClassCastException instead of breaking out.
      id = R.id.videoContainer;
      ConstraintLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.view_navbar_bg;
      View viewNavbarBg = ViewBindings.findChildViewById(rootView, id);
      if (viewNavbarBg == null) {
        break missingId;
      }

      id = R.id.view_statusbar_bg;
      View viewStatusbarBg = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusbarBg == null) {
        break missingId;
      }

      // Final lookup; past this point all twenty-four ids have resolved.
      id = R.id.view_web;
      WebView viewWeb = ViewBindings.findChildViewById(rootView, id);
      if (viewWeb == null) {
        break missingId;
      }

      // rootView reaches this call twice, once cast as the root and once through layoutRoot.
      return new ActivityFullscreenTabletBinding((FrameLayout) rootView, bDebugAudioSourceSwitch,
          flAudioSourceRadioGroup, layoutRoot, layoutWebContainer, llDebugAudioSourceSetting,
          loadingImageView, loadingViewBg, rbASCamcorder, rbASDefault, rbASMic, rbASRemoteSubmix,
          rbASUnprocessed, rbASVoiceCall, rbASVoiceCommunication, rbASVoiceDownlink,
          rbASVoicePerformance, rbASVoiceRecognition, rbASVoiceUplink, rgAudioSelector, textView,
          videoContainer, videoView, viewNavbarBg, viewStatusbarBg, viewWeb);
    }
    // id names the lookup that broke out. With loading_view_bg and view_web both absent,
    // loading_view_bg is reported and view_web is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception rather than returning null keeps every field, and the result of
    // bind, non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
