/*
 * Holds typed references to the views of the activity_main layout, so callers need no findViewById
 * calls of their own. Instances come from inflate, which inflates the layout and delegates to
 * bind, or from bind on an already inflated root. bind looks up every child id in a fixed order
 * and throws a NullPointerException naming the first id it cannot find. The root must be a
 * LinearLayout because bind casts it. Every field is final and set once in the private
 * constructor.
 */
package com.quatabex.webserver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quatabex.webserver.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActivate;

  @NonNull
  public final Button btnMoveToBack;

  @NonNull
  public final Button btnStartServer;

  @NonNull
  public final EditText edtActivationCode;

  @NonNull
  public final FrameLayout frmTable;

  @NonNull
  public final LinearLayout liActivation;

  @NonNull
  public final LinearLayout liDeviceCode;

  @NonNull
  public final TextView txtDeviceCode;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtState;

  @NonNull
  public final TextView txtTitle;

  /**
   * Private so instances come only from bind, which checks every view for null before calling it.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnActivate,
      @NonNull Button btnMoveToBack, @NonNull Button btnStartServer,
      @NonNull EditText edtActivationCode, @NonNull FrameLayout frmTable,
      @NonNull LinearLayout liActivation, @NonNull LinearLayout liDeviceCode,
      @NonNull TextView txtDeviceCode, @NonNull TextView txtMessage, @NonNull TextView txtState,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnActivate = btnActivate;
    this.btnMoveToBack = btnMoveToBack;
    this.btnStartServer = btnStartServer;
    this.edtActivationCode = edtActivationCode;
    this.frmTable = frmTable;
    this.liActivation = liActivation;
    this.liDeviceCode = liDeviceCode;
    this.txtDeviceCode = txtDeviceCode;
    this.txtMessage = txtMessage;
    this.txtState = txtState;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached hierarchy with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the root by hand, so inflate returns the layout
    // root rather than the parent. Passing parent still lets the inflater apply the parent's
    // layout parameters. When attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // This labelled block exits early on any null lookup. id then still holds the failed id and
    // the constructor call is skipped. For example, if txtState is absent, control leaves with id
    // equal to R.id.txtState.
    missingId: {
      id = R.id.btnActivate;
      Button btnActivate = rootView.findViewById(id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btnMoveToBack;
      Button btnMoveToBack = rootView.findViewById(id);
      if (btnMoveToBack == null) {
        break missingId;
      }

      id = R.id.btnStartServer;
      Button btnStartServer = rootView.findViewById(id);
      if (btnStartServer == null) {
        break missingId;
      }

      id = R.id.edtActivationCode;
      EditText edtActivationCode = rootView.findViewById(id);
      if (edtActivationCode == null) {
        break missingId;
      }

      id = R.id.frmTable;
      FrameLayout frmTable = rootView.findViewById(id);
      if (frmTable == null) {
        break missingId;
      }

      id = R.id.liActivation;
      LinearLayout liActivation = rootView.findViewById(id);
      if (liActivation == null) {
        break missingId;
      }

      id = R.id.liDeviceCode;
      LinearLayout liDeviceCode = rootView.findViewById(id);
      if (liDeviceCode == null) {
        break missingId;
      }

      id = R.id.txtDeviceCode;
      TextView txtDeviceCode = rootView.findViewById(id);
      if (txtDeviceCode == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = rootView.findViewById(id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txtState;
      TextView txtState = rootView.findViewById(id);
      if (txtState == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, btnActivate, btnMoveToBack,
          btnStartServer, edtActivationCode, frmTable, liActivation, liDeviceCode, txtDeviceCode,
          txtMessage, txtState, txtTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
