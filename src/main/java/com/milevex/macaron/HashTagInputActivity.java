/*
 * Hosts a screen where the user types a hashtag text and picks one box style and one position for
 * it, either creating a new hashtag or editing one passed in the intent. onCreate builds the
 * action bar and OK/back buttons, fills the position icons at once and defers the style grid until
 * the grid has been laid out. The two selection fields hold the chosen icons, whose view tags
 * carry the style or position enum. On OK the saved hashtag list is read, updated in place or
 * prepended with a new entry, written back, and the activity finishes.
 */
package com.milevex.macaron;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevex.macaron.submenu.HashTagManager;
import com.milevex.macaron.ui.R;
import com.milevex.macaron.utils.ShapeUtil;
import com.milevex.utils.DisplayUtil;

import java.util.ArrayList;

public class HashTagInputActivity extends AppCompatActivity {

    /**
     * Intent extra key for a serialized HashTag to edit; when the extra is absent the screen
     * creates a new hashtag.
     */
    public static final String KEY_HASHTAG_INPUT_EDIT = "hashtag_input_edit";
    /**
     * Base distance in dp by which position icons are pushed away from the container's center.
     */
    private static final int OUTSIDE_POSITION = 50;

    private EditText mEditText;
    private View mSelectedStyleView;
    private View mSelectedPositionView;
    /**
     * Hashtag being edited, or null in "new" mode; several methods branch on this to choose the
     * title and initial selections.
     */
    private HashTagManager.HashTag mHashtag;
    private DisplayMetrics mMetrics;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        // custom action bar layout
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.hashtag_input_action_bar);

        setContentView(R.layout.activity_hashtag_input);

        // Read before the title, text field and selection code below, since they all decide edit
        // versus new from this value.
        mHashtag = (HashTagManager.HashTag) getIntent().getSerializableExtra(KEY_HASHTAG_INPUT_EDIT);
        TextView title = (TextView) findViewById(R.id.hashtag_input_title);
        if (title != null && mHashtag != null) {
            // Edit
            title.setText(R.string.hashtag_input_title_edit);
        } else {
            // New
            title.setText(R.string.hashtag_input_title_new);
        }

        // OK button
        View okButton = findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts as empty so a missing text field is treated as empty input and
                    // triggers the dialog below.
                    String text = "";
                    if (mEditText != null) {
                        text = mEditText.getText().toString();
                    }
                    if (text == null || text.length() <= 0) {
                        // Kept in a field so onPause can cancel it if the activity leaves the
                        // foreground while it is showing.
                        mAlertDialog = new AlertDialog.Builder(HashTagInputActivity.this)
                                .setMessage(R.string.dialog_message_empty_title)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Returns focus to the text field and sends it a synthetic
                                        // center-key release after the user dismisses the dialog.
                                        mEditText.requestFocus();
                                        mEditText.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                                    }
                                })
                                .show();
                        return;
                    }

                    // Defaults apply when the style grid has not been filled yet, since
                    // fillBoxStyles runs only after a posted layout pass.
                    HashTagManager.HashtagStyle style = HashTagManager.HashtagStyle.getDefault();
                    HashTagManager.HashTagPosition position = HashTagManager.HashTagPosition.getDefault();
                    if (mSelectedStyleView != null) {
                        style = (HashTagManager.HashtagStyle) mSelectedStyleView.getTag();
                        position = (HashTagManager.HashTagPosition) mSelectedPositionView.getTag();
                    }

                    // Edit or New
                    ArrayList<HashTagManager.HashTag> hashTagList = CameraPreferences.readHashTagList(HashTagInputActivity.this);
                    // If no list can be read nothing is written and the activity stays open.
                    if (hashTagList != null) {
                        if (mHashtag != null) {
                            // Matches by id; if no stored entry has the edited id, the list is
                            // written back unchanged and the screen still finishes.
                            for (HashTagManager.HashTag hashtag : hashTagList) {
                                if (hashtag.mId == mHashtag.mId) {
                                    hashtag.mText = text;
                                    hashtag.mStyle = style;
                                    hashtag.mPosition = position;
                                    break;
                                }
                            }
                        } else {
                            // The id is generated from the current list before the new entry is
                            // added, then recorded separately through addNewHashtag.
                            int hashTagId = HashTagManager.generateHashTagId(hashTagList);
                            HashTagManager.HashTag newHashTag = new HashTagManager.HashTag(hashTagId, text, style, position);
                            // Inserted at index 0 so the newest hashtag comes first in the stored
                            // list.
                            hashTagList.add(0, newHashTag);
                            CameraPreferences.addNewHashtag(HashTagInputActivity.this, hashTagId);
                        }
                        CameraPreferences.writeHashTagList(HashTagInputActivity.this, hashTagList);
                        finish();
                    }
                }
            });
        }

        // Back button
        View backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmExit();
                }
            });
        }

        mEditText = (EditText) findViewById(R.id.hashtagInputText);
        if (mHashtag != null) {
            if (mEditText != null) {
                mEditText.setText(mHashtag.mText);
            }
        }

        // Position icons are built now; box styles wait for the grid's width, so the style
        // selection is set later than the position selection.
        fillPositions();

        GridLayout container = (GridLayout) findViewById(R.id.hashtagBoxStyle);
        if (container != null) {
            // Posting delays the call until after layout, when the grid reports a real width to
            // size its cells from.
            container.post(new Runnable() {
                @Override
                public void run() {
                    fillBoxStyles();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the empty-text dialog so it does not stay attached to an activity that is no
        // longer in the foreground.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // confirmExit finishes the activity and returns true, so the superclass back handling is
        // not reached here.
        if (!confirmExit()) {
            super.onBackPressed();
        }
    }

    private boolean confirmExit() {
        finish();
        return true;
    }

    /**
     * Adds one round icon per HashtagStyle value to the grid, draws each by its kind (none,
     * pattern or plain color), and marks the initial selection.
     */
    private void fillBoxStyles() {
        GridLayout container = (GridLayout) findViewById(R.id.hashtagBoxStyle);
        if (container != null) {
            // Cell size is grid width divided by column count; for example 700 px and 7 columns
            // give 100 px cells, 50 px circles, 16 px padding and a 2 px stroke.
            int childSize = container.getWidth() / container.getColumnCount();
            if (childSize <= 0) {
                // Falls back to a seventh of the screen width when the grid has no width yet.
                childSize = mMetrics.widthPixels / 7;
            }
            int circleSize = childSize / 2;
            int padding = childSize / 6;

            // Box Type
            HashTagManager.HashtagStyle[] styles = HashTagManager.HashtagStyle.values();
            int strokeWidth = childSize / 50;
            for (HashTagManager.HashtagStyle style : styles) {
                ImageView styleImageView = new ImageView(this);
                styleImageView.setTag(style);

                if (style == HashTagManager.HashtagStyle.Style_None) {
                    // round button with 'NO' text on it
                    Drawable noTextBackground = ShapeUtil.getCircleDrawable(Color.TRANSPARENT, strokeWidth, 0xFF8F8F8F, 10f, 10f);
                    Bitmap noTextBitmap = ShapeUtil.drawableToBitmap(noTextBackground, circleSize, circleSize);
                    if (noTextBitmap != null) {
                        Canvas canvas = new Canvas(noTextBitmap);
                        Paint paint = new Paint();
                        // Text size is a quarter of the circle; with a 50 px circle, size 12.5 and
                        // baseline (50 + 12.5) / 2 = 31.25 place the text near the vertical
                        // middle.
                        float extra = circleSize / 4f;
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setTextSize(extra);
                        final String text = "NO";
                        canvas.drawText(text, noTextBitmap.getWidth() / 2, (noTextBitmap.getHeight() + extra) / 2, paint);
                        styleImageView.setImageBitmap(noTextBitmap);
                    }
                } else if (style.isPattern()) {
                    // pattern drawable, generate bitmap

                    Drawable backgroundDrawable = ShapeUtil.getCircleDrawable(style.getColor());
                    // The circle is rasterized so the pattern can be painted onto its pixels
                    // rather than onto a shape drawable.
                    Bitmap backgroundBitmap = ShapeUtil.drawableToBitmap(backgroundDrawable, circleSize, circleSize);
                    if (backgroundBitmap != null) {
                        // draw pattern on the circle
                        ShapeUtil.drawPattern(this, backgroundBitmap, style.getPatternId(), style.isPatternRepeat());
                        styleImageView.setImageBitmap(backgroundBitmap);
                    }

                } else {
                    // color drawable
                    Drawable backgroundDrawable;
                    if (style == HashTagManager.HashtagStyle.Style_1) {
                        // Style_1 alone among the color styles gets the same grey outline used for
                        // the "no" style.
                        backgroundDrawable = ShapeUtil.getCircleDrawable(style.getColor(), strokeWidth, 0xFF8F8F8F);
                    } else {
                        backgroundDrawable = ShapeUtil.getCircleDrawable(style.getColor());
                    }
                    styleImageView.setImageDrawable(backgroundDrawable);
                }

                addStyleToContainer(styleImageView, childSize, childSize, padding);

                boolean isSelected = false;
                // Edit mode selects the stored style; new mode preselects Style_1.
                if (mHashtag != null) {
                    if (mHashtag.mStyle == style) {
                        isSelected = true;
                    }
                } else {
                    // New
                    if (style == HashTagManager.HashtagStyle.Style_1) {
                        // default style
                        isSelected = true;
                    }
                }
                if (isSelected) {
                    mSelectedStyleView = styleImageView;
                    mSelectedStyleView.setSelected(true);
                }
            }

            // If no style matched, the first grid child is selected so there is always a selection
            // once the grid is filled.
            if (mSelectedStyleView == null) {
                if (container.getChildCount() > 0) {
                    mSelectedStyleView = container.getChildAt(0);
                    mSelectedStyleView.setSelected(true);
                }
            }
        }
    }

    /**
     * Sizes each cell to width by height with uniform padding, gives it a selection-aware
     * background, and wires it to the shared style click handler.
     */
    private void addStyleToContainer(ImageView imageView, int width, int height, int padding) {
        GridLayout container = (GridLayout) findViewById(R.id.hashtagBoxStyle);
        if (container != null) {
            int margin = width / 2;
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setBackgroundResource(R.drawable.bg_selected_fill);
            imageView.setOnClickListener(mOnStyleClickListener);
            container.addView(imageView, new ViewGroup.LayoutParams(width, height));
        }
    }

    /**
     * Moves the single selected state from the previous style view to the clicked one; the clicked
     * view's tag is read later when saving.
     */
    private View.OnClickListener mOnStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSelectedStyleView != null) {
                mSelectedStyleView.setSelected(false);
            }
            mSelectedStyleView = view;
            mSelectedStyleView.setSelected(true);
        }
    };

    /**
     * Stacks one 60 dp arrow icon per HashTagPosition in the center of the container and offsets
     * each outward with margins, so the icons surround the center.
     */
    private void fillPositions() {
        ViewGroup container = (ViewGroup) findViewById(R.id.hashtagPosition);
        if (container != null) {
            Rect margin;

            HashTagManager.HashTagPosition[] positions = HashTagManager.HashTagPosition.values();
            for (HashTagManager.HashTagPosition pos : positions) {
                int iconSize = DisplayUtil.dpToPixel(60);
                margin = new Rect(0, 0, 0, 0);
                ImageView centerCircleImageView = new ImageView(this);
                centerCircleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams centerLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
                centerLayoutParams.gravity = Gravity.CENTER;

                int tagResId = R.drawable.hashtag_up;
                int tagSelectedResId = R.drawable.hashtag_up_selected;

                // Horizontal offset is 5 dp larger than vertical, 55 dp versus 50 dp.
                int distanceVertical = DisplayUtil.dpToPixel(OUTSIDE_POSITION);
                int distanceHorizontal = DisplayUtil.dpToPixel(OUTSIDE_POSITION + 5);

                if (pos == HashTagManager.HashTagPosition.OutsideLeft) {
                    // A right margin on a centered child shifts it left, so each outside position
                    // gets its margin on the opposite side.
                    margin.right = distanceHorizontal;
                    tagResId = R.drawable.hashtag_left;
                    tagSelectedResId = R.drawable.hashtag_left_selected;
                } else if (pos == HashTagManager.HashTagPosition.OutsideTop) {
                    margin.bottom = distanceVertical;
                    tagResId = R.drawable.hashtag_up;
                    tagSelectedResId = R.drawable.hashtag_up_selected;
                } else if (pos == HashTagManager.HashTagPosition.OutsideRight) {
                    margin.left = distanceHorizontal;
                    tagResId = R.drawable.hashtag_right;
                    tagSelectedResId = R.drawable.hashtag_right_selected;
                } else if (pos == HashTagManager.HashTagPosition.OutsideBottom) {
                    margin.top = distanceVertical;
                    tagResId = R.drawable.hashtag_down;
                    tagSelectedResId = R.drawable.hashtag_down_selected;
                }

                StateListDrawable drawableState = new StateListDrawable();
                // The selected state is added before the catch-all unselected state because a
                // StateListDrawable uses the first entry that matches.
                drawableState.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(tagSelectedResId));
                drawableState.addState(new int[] {-android.R.attr.state_selected}, getResources().getDrawable(tagResId));
                centerCircleImageView.setImageDrawable(drawableState);

                centerLayoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
                container.addView(centerCircleImageView, centerLayoutParams);

                centerCircleImageView.setTag(pos);
                centerCircleImageView.setOnClickListener(mOnPositionClickListener);

                boolean isSelected = false;
                // Edit mode selects the stored position; new mode preselects OutsideTop.
                if (mHashtag != null) {
                    if (mHashtag.mPosition == pos) {
                        isSelected = true;
                    }
                } else {
                    // New
                    if (pos == HashTagManager.HashTagPosition.OutsideTop) {
                        // default position
                        isSelected = true;
                    }
                }
                if (isSelected) {
                    mSelectedPositionView = centerCircleImageView;
                    mSelectedPositionView.setSelected(true);
                }
            }

            // Falls back to the first child when nothing matched, keeping one position selected.
            if (mSelectedPositionView == null) {
                if (container.getChildCount() > 0) {
                    mSelectedPositionView = container.getChildAt(0);
                    mSelectedPositionView.setSelected(true);
                }
            }
        }
    }

    /**
     * Same single-selection swap as the style listener, applied to the position icons.
     */
    private View.OnClickListener mOnPositionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSelectedPositionView != null) {
                mSelectedPositionView.setSelected(false);
            }
            mSelectedPositionView = view;
            mSelectedPositionView.setSelected(true);
        }
    };

}
