package com.mitario.marc.pts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature surface of GetSignatureActivity. It draws the strokes the finger makes and, when a
 * stroke ends, keeps the whole signature as text (SVG path data, e.g. "M10,20 L11,22 L15,30") in
 * MyApp's last signature and shows the activity's confirm text.
 */
public class DrawView extends View {

    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    private StringBuilder mSignature = new StringBuilder();

    public DrawView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6f);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line to sign on, a quarter of the height above the bottom
        canvas.drawLine(getWidth() * 0.05f, getHeight() * 0.75f, getWidth() * 0.95f, getHeight() * 0.75f, mPaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                mSignature.append(mSignature.length() == 0 ? "" : " ").append("M").append(x).append(",").append(y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                mSignature.append(" L").append(x).append(",").append(y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                mSignature.append(" L").append(x).append(",").append(y);
                ((MyApp) MyApp.GET_APP_CONTEXT()).SET_LAST_SIGNATURE(mSignature.toString());
                ((GetSignatureActivity) getContext()).SwitchToConfirmDialog(true);
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }
}
