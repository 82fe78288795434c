/*
 * Draws a round on-screen keyboard for a watch: the keys are two rings of letter views placed
 * around the view's center. On the first layout, drawLetters adds the keys and looks up the
 * preview label, edit field and center button. Touches then pick a key by the distance and angle
 * from the center, and a selector line is drawn to that key. Lifting the finger inserts the
 * previewed character at the cursor. The static fields are shared by every instance, so the static
 * backspace and selectKeyboard calls act on the views found at the last first layout.
 */
package net.meldetra.wearnexty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.meldetra.nextycore.util;

public class NextyWearKeyboardKeys extends FrameLayout {
    
    /**
     * 26 keys in all, 11 on the inner ring plus 15 on the outer. Key indices 0–10 are the inner
     * ring and 11–25 are the outer ring.
     */
    private static final int NO_OF_LETTERS_IN_KEYBOARD = 26;
    private static final int INNER_CIRCLE_NO_OF_LETTERS = 11;
    private static final int OUTER_CIRCLE_NO_OF_LETTERS = 15;
    /**
     * Loaded in initPainter. Each string fills the inner ring from its start and the outer ring
     * from its end, so a 26-character string puts every character on exactly one key.
     */
    private static String LETTERS_1 = null;
    private static String LETTERS_2 = null;
    private static String LETTERS_3 = null;
    private final int LETTER_WIDTH = 20;
    private final int LETTER_HEIGHT = 35;
    /**
     * Each ring's radius is the view width divided by this value. For example, a width of 320
     * gives an inner radius of about 91.4 and an outer radius of 128.
     */
    private final float INNER_CIRCLE_WIDTH_DIV = 3.5f;
    private final float OUTER_CIRCLE_WIDTH_DIV = 2.5f;

    /**
     * Both rings are stored in row 0, because drawLetters passes level 0 for both.
     * drawLetterSelector and selectKeyboard read them by key index.
     */
    private static Letter mLetters[][] = new Letter[2][NO_OF_LETTERS_IN_KEYBOARD]; // [<level (circle)>][<Position of letter in circle>]
    private int mWidth = 0;
    private int mHeight = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;
    private Path mPath = null;
    private static TextView mPreviewLetter = null;
    private static EditText mEditText = null;
    /**
     * 0, 1 and 2 select LETTERS_1, LETTERS_2 and LETTERS_3; selectKeyboard cycles through them.
     */
    private static int mCurrentKeyboard = 0;
    private static ImageView mCenterButton = null;

    Paint mPaint = null;
    
    private static Context mContext;
    /**
     * The offscreen bitmap is recreated on each size change, and drawLetterSelector and the
     * touch-up case draw the selector path into it.
     */
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;

    /**
     * Index 0 holds the inner ring and index 1 the outer ring. drawLetterCircle fills them, and
     * drawLetterSelector reads them to turn a touch angle into a key slot.
     */
    private float mAngleSteps[] = new float[ 2 ]; // Indexed with <level>
    private float mRadius[] = new float[ 2 ];
    private int mLetterIndex = 0;
    
    public NextyWearKeyboardKeys(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        initPainter();
    }

    public NextyWearKeyboardKeys(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;

        initPainter();
    }

    public NextyWearKeyboardKeys(Context context) {
        super(context);
        
        mContext = context;

        initPainter();
    }

    /**
     * Shared by all three constructors. setWillNotDraw(false) is needed because a ViewGroup skips
     * onDraw by default, and without onDraw the selector path would never appear.
     */
    private void initPainter() {
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias( true );
        mPaint.setDither( true );
        mPaint.setColor( getResources().getColor(R.color.nextyMessageBG));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12f);
        
        setWillNotDraw(false);

        LETTERS_1 = getResources().getString(R.string.kbd_letters_1);
        LETTERS_2 = getResources().getString(R.string.kbd_letters_2);
        LETTERS_3 = getResources().getString(R.string.kbd_letters_3);

    }
    
    @Override
    public void onFinishInflate() {
        System.out.println("onLayout");
        super.onFinishInflate();
    }

    
    @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            System.out.println("onLayout");
            super.onLayout(changed, left, top, right, bottom);
            // Letters are added on the first layout only, so a later pass keeps the letters, the
            // text and the keyboard shown. The right and bottom edges stand in for width and height.
            if (changed && getChildCount() == 0) {
                mWidth = right;
                mHeight = bottom;
                
                drawLetters();

                // The views are found through the root view, so they must be in the same window
                // hierarchy. letterPreview("") then sets the center button image for keyboard 0.
                mPreviewLetter = (TextView) getRootView().findViewById(R.id.textKbdLetter);
                mEditText = (EditText) getRootView().findViewById(R.id.editTextPreview);
                mCenterButton = (ImageView) getRootView().findViewById(R.id.imageCenterButton);
                letterPreview("");
                // Any starting text is shown with the cursor placed after its last character.
                String initString = NextyWearKeyboardFragment.getInitialString();
                if (initString != null) {
                    mEditText.setText(initString);
                    mEditText.setSelection(initString.length());
                }
            }
        }

    /**
     * Adds one fixed-size 20×35 key view, offset 5 px left of and 17 px above the computed point,
     * and returns it so it can be stored in a Letter.
     */
    private TextView putOneLetter(String letter, float x, float y) {

        TextView letterView = new TextView(mContext, null);
        letterView.setText(letter);
        letterView.setX(x - 5);
        letterView.setY(y - 17);
        letterView.setTextSize(14.583333f);
        
        letterView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        letterView.setTextColor(mContext.getResources().getColor(R.color.nextyTextColor));
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LETTER_WIDTH, LETTER_HEIGHT);
        addView(letterView, params);
        // Added from onLayout, after this pass measured the children: size and place it now.
        letterView.measure(MeasureSpec.makeMeasureSpec(LETTER_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LETTER_HEIGHT, MeasureSpec.EXACTLY));
        letterView.layout(0, 0, LETTER_WIDTH, LETTER_HEIGHT);
        return letterView;
    }

    private void drawLetters() {
        mCurrentKeyboard = 0; // The letters drawn are LETTERS_1, whatever the last keyboard showed.
        // Integer division comes first, so an odd width of 321 gives a center of 160.
        float xCenter = mWidth / 2;
        float yCenter = mHeight / 2;
        
        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;

        // Inner circle
        float innerRadius = (float)mWidth / INNER_CIRCLE_WIDTH_DIV;
        drawLetterCircle(xCenter, yCenter, innerRadius, INNER_CIRCLE_NO_OF_LETTERS, false, 0, 0);
        
        // Outer circle
        float outerRadius = (float)mWidth / OUTER_CIRCLE_WIDTH_DIV;
        drawLetterCircle(xCenter, yCenter, outerRadius, OUTER_CIRCLE_NO_OF_LETTERS, true, INNER_CIRCLE_NO_OF_LETTERS, 0);
    }
    
    /**
     * Places numberOfLetters keys along half a circle and records each key in mLetters at
     * startIndex + n. The backwards flag both chooses the mAngleSteps/mRadius slot and makes the
     * ring take its characters from the end of LETTERS_1.
     */
    private void drawLetterCircle(float xCenter, float yCenter, float radius, int numberOfLetters, boolean backwards, int startIndex, int level) {

        float[] posBuf = new float[2];
        float xPos = xCenter - radius;
        float yPos = yCenter;
        
        // Distribute evenly all numberOfLetters
        float angleStep = (float)Math.PI / (float)(numberOfLetters - 1);
        float startAngle = 0;
        
        if (backwards == false) {
            mAngleSteps[ 0 ] = angleStep;
            mRadius[ 0 ] = radius;
        } else {
            mAngleSteps[ 1 ] = angleStep;
            mRadius[ 1 ] = radius;
            
        }
        
        for (int n = 0; n < numberOfLetters; n++) {
            String sLetter;
            if (backwards == false) {
                sLetter = LETTERS_1.substring(startIndex + n, startIndex + n + 1);
            } else {
                // n = 0 takes the last character and n = 14 takes the one at length − 15.
                sLetter = LETTERS_1.substring(LETTERS_1.length() - n - 1, LETTERS_1.length() - n);
            }
            
            // The first key sits at the start point, level with the center and to its left. The
            // last key is turned by exactly π to the right side. For the inner ring the step is
            // π/10, so n = 10 gives a turn of π.
            float rOffset = startAngle - angleStep * (float)n;
            
            float[] newXY = util.rotate(posBuf, xCenter, yCenter, xPos, yPos, rOffset);

            TextView letterView = putOneLetter(sLetter, newXY[0], newXY[1]);

            Letter letter = new Letter();
            letter.mXPos = newXY[ 0 ];
            letter.mYPos = newXY[ 1 ];
            letter.mRadius = radius;
            letter.mAngle = rOffset;
            letter.mLetter = sLetter;
            letter.mView = letterView;

            mLetters[ level ][ startIndex + n ] = letter;
        }
        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sized to the view, so the selector can draw anywhere in it.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw( Canvas canvas ) {

        // Paints the current selector. After mPath.reset() nothing is drawn.
        canvas.drawPath( mPath, mPaint );

    }

    /**
     * Maps a touch point to a key index, stores it in mLetterIndex, builds the selector path to
     * that key and previews its character.
     */
    private void drawLetterSelector(float x, float y) {
        float xLen = mCenterX - x;
        float yLen = mCenterY - y;

        float lineLength = (float)Math.sqrt(Math.pow(xLen, 2) + Math.pow(yLen, 2));
        
        // Touch near the center selects a space
        if (lineLength < mRadius[0] / 2) {
            mPath.reset();
            mCanvas.drawPath(mPath, mPaint);
            letterPreview(" ");
            return;
        }

        // Inside the inner radius (but outside half of it) the touch picks the inner ring; farther
        // out it picks the outer ring.
        int level = 0;
        if (lineLength < mRadius[0]) {
            level = 0;
        } else {
            level = 1;
        }

        final float angleStep = mAngleSteps[ level ];
        
        // This is the angle of the vector from the touch to the center. A touch left of the center
        // gives 0, directly below gives −π/2, and to the right gives −π.
        float fRadians = (float)Math.atan2(yLen, xLen);
        int index = 0;
        float fIndex = 0;
        if (fRadians < 0 && fRadians >= -Math.PI) {
            fRadians = -fRadians;
            // Adding half a step rounds to the nearest key. For example, a touch directly below on
            // the inner ring gives (π/2 + π/20)/(π/10) = 5.5, which becomes key 5, the middle of
            // 0–10.
            fIndex = (float)(fRadians + (angleStep / 2f)) / angleStep;

        } else if (fRadians > 0 && fRadians >= Math.PI / 2) {
            // Touches slightly above the center, up to the cutoff in onTouchEvent, that are right
            // of or on the vertical map to the ring's last slot. On the inner ring, (π/20 +
            // π)/(π/10) = 10.5 becomes 10. Touches above and left keep slot 0.
            fIndex = (float)(angleStep / 2f + Math.PI) / angleStep;
        }
        index = (int)(fIndex);
        mLetterIndex = 0;
        if (level == 0) {
            mLetterIndex = index;
        } else {
            mLetterIndex = index + INNER_CIRCLE_NO_OF_LETTERS;
        }
        // The clamp keeps the index within mLetters[0], which holds keys 0–25.
        if (mLetterIndex < 0) {
            mLetterIndex = 0;
        } else if (mLetterIndex >= NO_OF_LETTERS_IN_KEYBOARD){
            mLetterIndex = NO_OF_LETTERS_IN_KEYBOARD - 1;
        }
        // Draw line to XY
        float xEnd = mLetters[ 0 ][ mLetterIndex ].mXPos;
        float yEnd = mLetters[ 0 ][ mLetterIndex ].mYPos;
        
        mPath.reset();
        mPath.moveTo(mCenterX, mCenterY);
        mPath.lineTo(xEnd, yEnd);
        // Draw the end point
        mPath.addCircle(xEnd,  yEnd,  5.714286f, Path.Direction.CW);
        
        // The caller's invalidate() then makes onDraw paint the same path on screen.
        mCanvas.drawPath(mPath, mPaint);
        letterPreview(mLetters[ 0 ][ mLetterIndex ].mLetter);
    }

    /**
     * Does nothing until onLayout has found the preview label. A non-empty msg shows the character
     * with the neutral center image; an empty msg clears the preview and shows the image for
     * mCurrentKeyboard.
     */
    private static void letterPreview(String msg) {
        if (mPreviewLetter != null) {
            if (msg.length() > 0) {
                mCenterButton.setImageResource(R.drawable.kbd_mid);
                String oldLetter = mPreviewLetter.getText().toString();
                mPreviewLetter.setText(msg);

                // Vibrates for 20 ms only when the previewed character changes to one that is not
                // a space, so sliding within one key buzzes once.
                if (oldLetter.startsWith(msg) == false && msg.startsWith(" ") == false) {
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(20);
                }
            } else {
                mPreviewLetter.setText("");
                int img = R.drawable.kbd_uppercase;
                switch (mCurrentKeyboard) {
                    case 0:
                        img = R.drawable.kbd_uppercase;
                        break;
                    case 1:
                        img = R.drawable.kbd_numbers;
                        break;
                    case 2:
                        img = R.drawable.kbd_lowercase;
                        break;
                }
                mCenterButton.setImageResource(img);
            }
        }
    }

    private String insert(String s1, String s2, int pos) {
        return s1.substring(0, pos) + s2 + s1.substring(pos);
    }
    /**
     * Puts the previewed text at the cursor and moves the cursor one place past it.
     */
    private void addLetter() {
        String msg = mEditText.getText().toString();
        int selectionEnd = mEditText.getSelectionEnd();
        // A cursor beyond the text's end appends instead of inserting.
        if (selectionEnd > msg.length()) {
            // Add letter to end of string
            msg += mPreviewLetter.getText().toString();
        } else {
            msg = insert(msg, mPreviewLetter.getText().toString(), selectionEnd);
        }
        selectionEnd++;
        mEditText.setText(msg);
        mEditText.setSelection(selectionEnd);
    }

    /**
     * Deletes the character before the cursor and moves the cursor back one place. With the cursor
     * at 0, nothing changes.
     */
    private static void removeLetter() {
        String msg = mEditText.getText().toString();
        int selectionEnd = mEditText.getSelectionEnd();
        if (selectionEnd != 0) {
            msg = msg.substring(0, selectionEnd - 1) + msg.substring(selectionEnd);
            selectionEnd--;
            
            mEditText.setText(msg);
            mEditText.setSelection(selectionEnd);
        }
    }
    
    public static void backspace() {
        removeLetter();
    }
    
    /**
     * Cycles 0 → 1 → 2 → 0 and relabels the existing 26 key views with the chosen string, keeping
     * their positions.
     */
    public static void selectKeyboard() {
        mPreviewLetter.setText("");
        mCurrentKeyboard++;
        if (mCurrentKeyboard > 2) {
            mCurrentKeyboard = 0;
        }
        String selectedKeyboard = null;
        switch (mCurrentKeyboard) {
            case 0: selectedKeyboard = LETTERS_1;
                break;
            case 1: selectedKeyboard = LETTERS_2;
                break;
            case 2: selectedKeyboard = LETTERS_3;
                break;
            }
        
        // Requires a completed layout, since it rewrites the existing letter views. It uses the
        // same split as drawLetterCircle: the inner circle's characters go forward, the rest are
        // taken from the end of the string.
        for (int i = 0; i < mLetters[0].length; i++) {
            String sLetter;
            if (i < INNER_CIRCLE_NO_OF_LETTERS) {
                sLetter = selectedKeyboard.substring(i + 0, i + 0 + 1);
            } else {
                // For i = 11 this takes the last character, and for i = 25 the one at length − 15,
                // matching drawLetterCircle's backwards order.
                sLetter = selectedKeyboard.substring(selectedKeyboard.length() - (i-INNER_CIRCLE_NO_OF_LETTERS) - 1, selectedKeyboard.length() - (i-INNER_CIRCLE_NO_OF_LETTERS));
            }
            
            mLetters[ 0 ][i].mLetter = sLetter;
            mLetters[ 0 ][i].mView.setText(mLetters[ 0 ][i].mLetter);
        }
        letterPreview("");
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean consumed = false;
        float x = event.getX();
        float y = event.getY();
        
        // Touches more than LETTER_HEIGHT (35 px) above the center are not consumed and return
        // false, so only the lower half and a thin band above the center type.
        if (!(y < mCenterY - LETTER_HEIGHT)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawLetterSelector(x, y);
                    invalidate();
                    consumed = true;
                    break;

                case MotionEvent.ACTION_UP:
                    mPath.reset();
                    mCanvas.drawPath(mPath, mPaint);
                    invalidate();
                    // addLetter must run before letterPreview("") clears the preview, because it
                    // reads the character to insert from the preview label.
                    addLetter();
                    consumed = true;
                    letterPreview("");
                    break;

                case MotionEvent.ACTION_MOVE:
                    drawLetterSelector(x, y);
                    invalidate();
                    consumed = true;
                    break;
            }
        }
        return consumed;
    }

    /*
     * A single letter key placed on one of the letter circles.
     */
    class Letter {
        public float mXPos;
        public float mYPos;
        public float mRadius;
        public String mLetter;
        public TextView mView;
        public float mAngle;
    }
}
