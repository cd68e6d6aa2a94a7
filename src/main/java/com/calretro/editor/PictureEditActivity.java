/*
 * Hosts the picture editor screen. onCreate sets the labels for the chosen language, the window
 * colors and the insets, shows a blocking progress dialog, starts a PictureLoadTask and stores the
 * screen size and density in BitmapDecoder. Taps arrive in onClick, which pairs selectTool
 * (updating currentMode, isToggled and the four tool icons) with applyMode, which turns
 * currentMode into an EditMode for the PictureEditView and switches panels through setPanelState.
 * Text entry uses a TextEditDialog whose show and dismiss callbacks hide and restore the main
 * switcher; its result arrives in onText as a sticker view. Done writes the edited bitmap to the
 * view's tmpPath and passes it on through a DispatchTask, run directly or through
 * ChannelHolder.channel.
 */
package com.calretro.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.umiteam.app.R;
import com.calretro.editor.ui.PictureEditView;

import core.EditorCallback;
import core.EditorRenderer;

import sticker.CallError;

import widget.ColorPicker;
import widget.ProgressDialog;
import widget.ProgressKeyListener;
import widget.TextEditDialog;
import widget.TextInputListener;

import common.PluginContextHolder;

import androidx.core.view.ViewCompat;

import insets.PaddingInsetsListener;
import model.StickerData;

import app.media.util.BitmapDecoder;
import app.media.util.MediaUtils;

import app.media5.CameraMediaManager;
import plugin.ChannelHolder;
import plugin.DialogClickListener;
import app.media5.EditMode;
import plugin.ResultCallback;

import app.featureflag.ListDecoder;

import render.DispatchTask;

import cluster.PictureLoadTask;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

public class PictureEditActivity extends AppCompatActivity
  implements View.OnClickListener, TextInputListener, RadioGroup.OnCheckedChangeListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, EditorCallback
{

	/**
	 * Result code given to setResult when Done produced no written image path.
	 */
	public static final int DEFAULT_CODE = 0;

	/**
	 * Saved in onCreate before the window is recolored so onDestroy can put the original color
	 * back.
	 */
	public int		originalNavigationBarColor;

	public int		originalStatusBarColor;

	public PictureEditView	editView;

	public ColorPicker	colorPicker;

	public Dialog	bottomDialog;

	public ProgressDialog progressDialog;

	public ImageButton		clipButton;

	public ImageButton		doodleButton;

	public ImageButton		mosaicButton;

	public ImageButton		textButton;

	public TextEditDialog		textDialog;

	public View		bottomPanel;

	public ViewSwitcher mainSwitcher;

	public ViewSwitcher toolSwitcher;

	/**
	 * Flipped by selectTool when the tool already active is picked again; any other tool resets it
	 * to false.
	 */
	public boolean isToggled = false;

	/**
	 * Tool id last chosen through selectTool; applyMode reads it and may override the mode it is
	 * passed.
	 */
	public int currentMode = 1;

	@Override
	public final void onText(StickerData stickerInfoData)
	{

		PictureEditView editView = this.editView;
		CallError sticker = new CallError(editView.getContext());
		sticker.draggable = true;
		sticker.bind(stickerInfoData);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
		params.gravity = Gravity.CENTER;
		// Placing the sticker at the current scroll offset puts it within the part of the image
		// now in view, with the centered gravity applied on top.
		sticker.setX((float) editView.getScrollX());
		sticker.setY((float) editView.getScrollY());
		editView.addView(sticker, params);
		// The parent is set after addView, and the renderer learns of the sticker last, so it
		// tracks it with the edit view.
		sticker.parentView = editView;
		editView.renderer.addSticker(sticker);
	}

	/**
	 * Updates currentMode and isToggled, then redraws the four tool icons so at most one shows its
	 * checked image; e.g. with currentMode 2 and isToggled false, selectTool(2) sets isToggled
	 * true and currentMode 1, while selectTool(4) sets currentMode 4 and isToggled false.
	 */
	public final void selectTool(int itemId)
	{
		// Selecting the active tool again toggles it off and falls back to mode 1
		if (this.currentMode == itemId)
		{
			boolean wasToggled = this.isToggled;
			this.isToggled = !wasToggled;
			if (!wasToggled)
			{
				this.currentMode = 1;
			}
		}
		else
		{
			this.isToggled = false;
			this.currentMode = itemId;
		}

		// Icons are chosen by the ordinal of currentMode, not by the raw id; an ordinal outside
		// the listed cases leaves all icons untouched.
		switch(PluginContextHolder.ordinal(this.currentMode))
		{
			case 0:
				textButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_draw_text, null));
				mosaicButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_mosaic, null));
				clipButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_clip, null));
				doodleButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle, null));
				break;
			case 4:
				textButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_draw_text_checked, null));
				mosaicButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_mosaic, null));
				clipButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_clip, null));
				doodleButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle, null));
				break;
			case 5:
				textButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_draw_text, null));
				mosaicButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_mosaic_checked, null));
				clipButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_clip, null));
				doodleButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle, null));
				break;
			case 2:
				textButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_draw_text, null));
				mosaicButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_mosaic, null));
				clipButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_clip_checked, null));
				doodleButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle, null));
				break;
			case 1:
				textButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_draw_text, null));
				mosaicButton.setImageDrawable(getResources().getDrawable(R.mipmap.icon_mosaic, null));
				clipButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_clip, null));
				doodleButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_checked, null));
				break;
			default:
				break;
		}
	}

	/**
	 * The passed mode is only a fallback: when the ordinal of currentMode matches a listed case,
	 * that case's EditMode replaces it.
	 */
	public final void applyMode(EditMode mode)
	{
		switch( PluginContextHolder.ordinal(currentMode) )
		{
		case 1:
			mode = EditMode.DOODLE;
			break;
		case 2:
			mode = EditMode.CLIP;
			break;
		case 5:
			mode = EditMode.OUTSIDE_MOSAIC;
			break;
		case 0:
			mode = EditMode.NONE;
			break;
		default:
			break;
		}
		editView.setMode(mode);
		// Panels are laid out by the ordinal of the resulting mode
		switch ( editView.getMode().ordinal() )
		{
		case 4:
			// This case only swaps the main switcher and leaves the bottom panel as it was.
			mainSwitcher.setDisplayedChild(1);
			break;
		case 3:
			setPanelState(1);
			break;
		case 2:
			setPanelState(0);
			break;
		case 1:
			CameraMediaManager.getInstance();
			// The color picker is reset to red before the bottom panel is hidden.
			colorPicker.setCheckColor(getResources().getColor(R.color.image_color_red));
			setPanelState(-1);
			break;
		case 0:
			setPanelState(2);
			break;
		default:
			break;
		}
	}

	/**
	 * A negative value hides only the bottom panel; 2 selects tool child 1 but hides both the
	 * switcher and the panel; any other value shows tool child paramInt with the panel, e.g.
	 * setPanelState(0) shows child 0.
	 */
	public final void setPanelState(int paramInt)
	{
		if (paramInt < 0)
		{
			bottomPanel.setVisibility(8);
			return;
		}
		if (paramInt == 2)
		{
			toolSwitcher.setDisplayedChild(1);
			toolSwitcher.setVisibility(8);
			bottomPanel.setVisibility(8);
			return;
		}
		toolSwitcher.setDisplayedChild(paramInt);
		toolSwitcher.setVisibility(0);
		bottomPanel.setVisibility(0);
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId)
	{
		// Any change in the radio group copies the picker's checked color into the pen, so the pen
		// always follows the picker.
		int color = colorPicker.getCheckColor();
		editView.setPenColor(color);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.rb_doodle)
		{
			// Each tool button first records its tool id, then applies the matching mode; the id
			// and the mode are both needed because applyMode consults currentMode.
			selectTool(2);
			applyMode(EditMode.DOODLE);
			return;
		}
		else if (id == R.id.btn_text)
		{
			selectTool(5);

			// The dialog is built once and reused; the activity serves as its text, show and
			// dismiss listener.
			if (this.textDialog == null)
			{
				this.textDialog = new TextEditDialog(this, this);
				this.textDialog.setOnShowListener(this);
				this.textDialog.setOnDismissListener(this);
			}
			this.textDialog.show();
			selectTool(5);
			return;
		}
		else if (id == R.id.btn_clip)
		{
			selectTool(3);
			applyMode(EditMode.CLIP);
			return;
		}
		else if (id == R.id.tv_done)
		{
			PictureEditView editView = this.editView;
			Bitmap bitmap = editView.getBitmap();
			// Stays empty when there is no bitmap or the write fails, which sends control to
			// setResult and finish instead of the image hand-off.
			String tmpPath = "";
			if (bitmap != null)
			{
				editView.getContext();
				tmpPath = editView.tmpPath;
				FileOutputStream fileOutputStream = null;
				try {
					File outFile = new File(tmpPath);

					if(!outFile.exists()) {
						outFile.getParentFile().mkdirs();
						outFile.createNewFile();
					}
					fileOutputStream = new FileOutputStream(outFile);
					// The format follows the file extension: a path ending in .png in any case is
					// written as PNG, any other path as JPEG, both at quality 100.
					Bitmap.CompressFormat compressFormat = tmpPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
					bitmap.compress(compressFormat, 100, fileOutputStream);
					fileOutputStream.flush();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Clearing the path after a failed write makes the activity finish with
					// DEFAULT_CODE rather than pass on a path to a broken file.
					tmpPath = "";
				}
				finally
				{
					ListDecoder.closeQuietly(fileOutputStream);
				}
				// The bitmap is recycled only after the stream is closed, and only if it is not
				// recycled already.
				if ( !bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
			if ( !TextUtils.isEmpty( tmpPath ))
			{
				DispatchTask imageWriteOperation = new DispatchTask(17, this, tmpPath);
				// Without a channel the write task runs at once on this thread; otherwise the
				// channel is told of the path first and the task goes to the ResultCallback.
				if (ChannelHolder.channel == null)
				{
					imageWriteOperation.run();
					return;
				}

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("path", tmpPath);
				ChannelHolder.channel.invokeMethod("imageReadyBeforeDismiss", param,
						new ResultCallback(imageWriteOperation));
				return;
			}
			setResult(DEFAULT_CODE);

			finish();
			return;
		}
		else if ((id == R.id.tv_cancel) || (id == R.id.image_back))
		{
			// A new bottom dialog is built only when none exists or the old one is no longer
			// showing, so repeated taps do not stack dialogs.
			if (bottomDialog == null || !bottomDialog.isShowing()) {
				bottomDialog = new Dialog(this, R.style.BottomDialog);
				View contentView = LayoutInflater.from(this).inflate(R.layout.layout_bottom_dialog, null);
				bottomDialog.setContentView(contentView);
				TextView tv = (TextView) contentView.findViewById(R.id.tv_cancel);
				tv.setOnClickListener(new DialogClickListener(this, 0));
				tv.setText(MediaUtils.getLabelOrDash("image_cancel"));

				tv = (TextView) contentView.findViewById(R.id.tv_confirm);
				tv.setText(MediaUtils.getLabelOrDash("confirm"));
				tv.setOnClickListener(new DialogClickListener(this, 1));

				contentView.findViewById(R.id.tv_confirm).setOnClickListener(new DialogClickListener(this, 2));
				ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
				// The dialog content is stretched to the full display width before the window is
				// anchored to the bottom.
				layoutParams.width = getResources().getDisplayMetrics().widthPixels;
				contentView.setLayoutParams(layoutParams);

				bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
				bottomDialog.setCanceledOnTouchOutside(false);
				bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
				bottomDialog.show();
				return;
			}
		}
		else
		{
			// mode is only compared with the view's mode to pick the main switcher child; vtype is
			// the fallback passed to applyMode.
			EditMode mode = EditMode.CLIP;
			EditMode vtype = EditMode.NONE;
			if (id == R.id.ib_clip_done)
			{
				selectTool(1);

				PictureEditView editView = this.editView;
				// Clipping is finished at the current scroll offset, then the default mode is
				// restored and the state committed before the panels change.
				editView.renderer.finishClip(editView.getScrollX(), editView.getScrollY());
				editView.setMode(editView.defaultMode);
				editView.commitState();

				// The main switcher shows child 1 only when the restored default mode is CLIP,
				// else child 0.
				int index = editView.getMode() == mode ? 1 : 0;
				mainSwitcher.setDisplayedChild(index);

				applyMode(vtype);
				return;
			}
			else if (id == R.id.ib_clip_rotate)
			{
				// Taps during a running rotation are ignored, so each finished tap moves the
				// target by exactly one quarter turn.
				if ( !editView.isRotating())
				{
					EditorRenderer renderer = editView.renderer;
					// Subtracts 90 degrees and snaps to a multiple of 90 with Math.round; e.g.
					// rotation 0 gives -90, and rotation -45 gives round(-1.5) = -1, so -90.
					int targetRotation = (int)(Math.round((renderer.rotation + -90) / 90.0F) * 90);
					renderer.targetRotation = targetRotation;
					renderer.rotator.rotate(renderer.drawRect, (float)targetRotation);

					editView.commitState();

					return;
				}
			}
			else if (id == R.id.sticker_img)
			{
				return ;
			}
			else if (id == R.id.btn_mosaic)
			{
				selectTool(6);
				applyMode(EditMode.OUTSIDE_MOSAIC);
				// Pen color is set to 0 after the mosaic mode is applied.
				this.editView.setPenColor(0);

				return;
			}
			if (id == R.id.rotate_tv_cancel)
			{
				selectTool(1);

				PictureEditView editView = this.editView;
				EditorRenderer renderer = editView.renderer;
				Matrix matrix = renderer.matrix;
				// Rebuilds the draw rectangle from scratch: scale by the fit scale, shift to the
				// crop rectangle's top-left corner, then map the original rectangle through the
				// matrix into drawRect.
				matrix.setScale(renderer.fitScale(), renderer.fitScale());
				RectF rectF = renderer.cropRect;
				matrix.postTranslate(rectF.left, rectF.top);
				matrix.mapRect(renderer.drawRect, renderer.originRect);

				// The rotation goes back to the original angle, and rotationDirty marks it for the
				// renderer to apply.
				renderer.targetRotation = renderer.originRotation;
				renderer.rotationDirty = true;
				editView.setMode(editView.defaultMode);

				int index = editView.getMode() == mode ? 1 : 0;
				mainSwitcher.setDisplayedChild(index);

				applyMode(vtype);
				return;
			}
		}
	}

	@Override
	public final void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		setContentView(R.layout.picture_edit_activity);
		// A non-empty language extra replaces the default; the result is lowercased, so only an
		// exact "en" picks the English labels and any other value picks the Chinese ones.
		String language = getIntent().getStringExtra("edit_language");
		if (language != null && !language.isEmpty()) {
			MediaUtils.defaultLanguage = language;
		}
		MediaUtils.defaultLanguage = MediaUtils.defaultLanguage.toLowerCase();

		if (MediaUtils.defaultLanguage.equals("en")) {
			TreeMap<String, String> map = new TreeMap<>();
			map.put("image_done", "Done");
			map.put("image_cancel", "Cancel");
			map.put("go_back", "Back");
			map.put("reset", "Reset");
			map.put("add_text", "Add Text");
			map.put("dialog_content", "Are you sure you want to give up editing?");
			map.put("confirm", "Discard changes");
			map.put("tip", "Tip");
			MediaUtils.lookupTable = map;
		}
		else {
			TreeMap<String, String> map = new TreeMap<>();
			map.put("image_done", "完成");
			map.put("image_cancel", "取消");
			map.put("go_back", "返回");
			map.put("reset", "重置");
			map.put("add_text", "添加文字");
			map.put("dialog_content", "确定要放弃编辑吗?");
			map.put("confirm", "放弃修改");
			map.put("tip", "提示");
			MediaUtils.lookupTable = map;
		}
		// The table just chosen is printed to standard output.
		System.out.println(MediaUtils.lookupTable);

		this.originalNavigationBarColor = getWindow().getNavigationBarColor();
		this.originalStatusBarColor = getWindow().getStatusBarColor();
		getWindow().addFlags(Integer.MIN_VALUE);
		getWindow().clearFlags(67108864);
		getWindow().getDecorView().setSystemUiVisibility(1280);
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.bg_color));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bg_color));
		View screenHelper = findViewById(R.id.bottom_action_bar);
		if (screenHelper != null)
		{
			int padding = screenHelper.getPaddingBottom();
			// The listener gets the bar's padding as read before any insets are applied.
			PaddingInsetsListener insetsListener = new PaddingInsetsListener(padding, 6);
			ViewCompat.setOnApplyWindowInsetsListener(screenHelper, insetsListener);
			screenHelper.requestApplyInsets();
		}
		ProgressDialog progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
		ProgressKeyListener keyListener = new ProgressKeyListener();
		View progressDialogView = LayoutInflater.from(this).inflate(R.layout.progress_dialog_view, null);
		ProgressBar bar = (ProgressBar)progressDialogView.findViewById(R.id.refreshing);
		TextView tv = (TextView)progressDialogView.findViewById(R.id.text);
		progressDialogView.setBackground(null);
		ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
		layoutParams.height = ListDecoder.dp2px(this, 32.0F);
		layoutParams.width = ListDecoder.dp2px(this, 32.0F);
		bar.setLayoutParams(layoutParams);
		tv.setText("");
		progressDialog.setContentView(progressDialogView);
		// The progress dialog cannot be cancelled by back or an outside touch, and it is shown
		// before the load task starts.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
		progressDialog.create();
		this.progressDialog = progressDialog;

		progressDialog.show();
		new PictureLoadTask(this).execute();

		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int screenWidth = point.x;
		int screenHeight = point.y;

		BitmapDecoder.screenSize = new Size(screenWidth, screenHeight);
		// Pixels per density unit from the horizontal dpi, rounded; e.g. an xdpi of 420 gives
		// 2.625, stored as 3.
		BitmapDecoder.density = Math.round(getResources().getDisplayMetrics().xdpi / 160.0F * 1.0F);
	}

	@Override
	public final void onDestroy()
	{
		// Restores the bar colors saved in onCreate before the activity is torn down.
		getWindow().setNavigationBarColor(this.originalNavigationBarColor);
		getWindow().setStatusBarColor(this.originalStatusBarColor);
		super.onDestroy();
	}

	@Override
	public final void onDismiss(DialogInterface paramDialogInterface)
	{

		selectTool(1);
		this.mainSwitcher.setVisibility(0);
		this.bottomPanel.setVisibility(8);
		applyMode(EditMode.NONE);
	}

	@Override
	public final void onShow(DialogInterface paramDialogInterface)
	{
		// Hides the main switcher while the text dialog is open; onDismiss shows it again.
		this.mainSwitcher.setVisibility(8);
	}
}
