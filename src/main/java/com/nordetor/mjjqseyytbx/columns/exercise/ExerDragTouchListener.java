/*
 * Handles touches for a drag-and-drop exercise in one of two modes: mode 0 treats the view as a
 * submit button, and any other mode drags option words into answer slots. The owner fragment holds
 * the shared state: answerContainer of options, the slots list, the floating draggedView, the last
 * raw touch point downX/downY, and the container bounds. Tags link the views: an option's tag is
 * its floating copy, whose tag points back to the option, and a filled slot's tag is the floating
 * copy placed in it. DOWN must set draggedView before MOVE and UP do anything.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.utilitis.RectUtils;

public final class ExerDragTouchListener implements View.OnTouchListener {
  /**
   * Zero selects the submit-button behaviour; every other value selects dragging.
   */
  public final int mode;

  public final exerType5 owner;

  public ExerDragTouchListener(exerType5 v, int t) {

    mode = t;
    owner = v;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {

    switch (mode) {
      case 0:
        // Release and cancel both restore the background; only a release submits.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          v.setBackgroundResource(R.drawable.gradual_yellow_d);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          v.setBackgroundResource(R.drawable.gradual_yellow);
          if (event.getAction() == MotionEvent.ACTION_UP) {
            owner.activity.onUserClick();
            exerType5.submitAnswer(owner);
          }
        }

        // Returning false leaves the event to the view's own touch handling, so this branch never
        // consumes the gesture.
        return false;
      default:
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            //拖拽开始
            float x = event.getRawX();
            float y = event.getRawY();
            int[] location = new int[2];
            TextView touchedView = null;

            // 遍历容器中的所有子视图
            for (int i = 0, n = owner.answerContainer.getChildCount(); i < n; i++) {
              TextView textView = (TextView) owner.answerContainer.getChildAt(i);
              textView.getLocationOnScreen(location);

              float left = location[0];
              float top = location[1];
              float right = left + textView.getWidth();
              float bottom = top + textView.getHeight();

              // 检查触摸位置是否在当前TextView范围内
              if (x > left && x < right && y > top && y < bottom) {
                touchedView = textView;
                break;
              }
            }

            if (touchedView != null) {
              TextView textView = (TextView) touchedView.getTag();
              // 隐藏源视图并显示被拖拽的视图
              if (touchedView.getVisibility() != TextView.INVISIBLE) {
                touchedView.setVisibility(TextView.INVISIBLE);

                // 更新被拖拽视图的位置为源视图的位置
                textView.setX(owner.answerContainer.getX() + touchedView.getX());
                textView.setY(owner.answerContainer.getY() + touchedView.getY());
                textView.setVisibility(TextView.VISIBLE);
                owner.draggedView = textView;
                owner.downX = event.getRawX(); // 触摸相对于屏幕的X坐标
                owner.downY = event.getRawY(); // 触摸相对于屏幕的Y坐标
              }
            } else {

              // 如果点击的是答案槽，允许拖出已填入的答案
              for (int i = 0, n = owner.slots.size(); i < n; i++) {
                TextView slotView = (TextView) owner.slots.get(i);
                slotView.getLocationOnScreen(location);

                float left = location[0];
                float top = location[1];
                float right = left + slotView.getWidth();
                float bottom = top + slotView.getHeight();

                // 检查触摸位置是否在当前答案槽范围内
                if (x > left && x < right && y > top && y < bottom) {
                  touchedView = slotView;
                  break;
                }
              }

              // Only a slot whose tag holds a floating copy can be dragged out: the slot goes back
              // to blanks, its floating copy is moved over the slot's cell and shown, and the
              // original option stays hidden until a drop or cancel decides where it goes.
              if (touchedView != null && touchedView.getTag() instanceof TextView && touchedView.getVisibility() != TextView.INVISIBLE) {
                // 如果答案槽中有填入的答案，允许拖出来修改

                TextView sourceText = (TextView) touchedView.getTag();
                TextView draggedText = (TextView) sourceText.getTag();

                // 清空答案槽
                touchedView.setText("_____");
                touchedView.setTag(null);

                // 计算答案槽中文字的坐标
                ViewGroup answerCell = (ViewGroup) touchedView.getParent();
                float cellX = answerCell.getX();
                float cellY = answerCell.getY();

                // 设置被拖拽视图的位置为答案槽单元格的绝对位置
                sourceText.setX(cellX + touchedView.getX());
                sourceText.setY(cellY + touchedView.getY());
                sourceText.setVisibility(TextView.VISIBLE);

                draggedText.setVisibility(TextView.INVISIBLE);

                owner.draggedView = sourceText;
                owner.downX = event.getRawX();
                owner.downY = event.getRawY();
              }
            }
            // Returning true on every DOWN, even when nothing was hit, keeps this gesture's MOVE
            // and UP events coming to this listener.
            return true;

          case MotionEvent.ACTION_MOVE:
            if (owner.draggedView != null) {
              // 计算移动的距离
              float dx = owner.downX - event.getRawX();
              float dy = owner.downY - event.getRawY();

              // 更新被拖拽视图的位置
              float newY = owner.draggedView.getY() - dy;
              float newX = owner.draggedView.getX() - dx;

              // 确保视图不会移出父容器
              if (newY < 0) {
                newY = 0;
              } else if (newY > owner.containerHeight - owner.draggedView.getHeight()) {
                newY = owner.containerHeight - owner.draggedView.getHeight();
              }

              if (newX < 0) {
                newX = 0;
              } else if (newX > owner.containerWidth - owner.draggedView.getWidth()) {
                newX = owner.containerWidth - owner.draggedView.getWidth();
              }

              owner.draggedView.setX(newX);
              owner.draggedView.setY(newY);

              // 更新下一次移动的参考点
              owner.downX = event.getRawX();
              owner.downY = event.getRawY();
              return true;
            }
            return false;
          case MotionEvent.ACTION_UP:
            if (owner.draggedView != null) {
              // The drop target is the slot whose visible rectangle overlaps the floating view's
              // the most; on equal overlap the earlier slot is kept.
              double layer;
              int index = 0;

              // 获取移动的视图
              Rect moveR = new Rect();
              owner.draggedView.getGlobalVisibleRect(moveR);
              double moveArea = moveR.width() * moveR.height();

              // 找出一个相交面积最大的目标

              layer = 0.0;
              double targetArea = 0.0;
              for (int i = 0, n = owner.slots.size(); i < n; i++) {
                TextView tmp = (TextView) owner.slots.get(i);
                Rect slotR = new Rect();
                tmp.getGlobalVisibleRect(slotR);
                double newLayer = RectUtils.intersectionArea(moveR, slotR);

                if (newLayer > layer) {
                  targetArea = slotR.width() * slotR.height();
                  index = i;
                  layer = newLayer;
                }
              }

              // 最大相交面积超过移动面积或者目标面积的50%才判定为放入，
              // 不能只要相交就判定
              TextView anchor;
              // Example: a 100x40 floating view (area 4000) over a 120x40 slot (4800) with an
              // overlap of 2100 is dropped, because 2100 is more than half of 4000; an overlap of
              // 1 or less is never dropped.
              if (layer > 1.0 && (layer > moveArea * 0.50 || layer > targetArea * 0.50)) {
                anchor = (TextView) owner.slots.get(index);
              } else {
                anchor = null;
              }

              if (null != anchor) {
                owner.filledCount++;
                // Dropping onto a filled slot sends its previous option back: that option becomes
                // visible and its old floating copy is hidden.
                if (null != anchor.getTag()) {
                  // 如果答案槽已有内容，将原内容返回到选项区
                  TextView draggedText = (TextView) anchor.getTag();
                  TextView sourceText = (TextView) draggedText.getTag();
                  sourceText.setVisibility(TextView.VISIBLE);

                  draggedText.setVisibility(TextView.INVISIBLE);
                }

                // 设置答案槽的标签和文本
                anchor.setTag(owner.draggedView);
                // 设置答案槽的文本为拖入的文本
                anchor.setText(owner.draggedView.getText().toString());

                // 隐藏选项上的源视图（因为答案已填入）
                TextView sourceText = (TextView) owner.draggedView.getTag();

                sourceText.setVisibility(TextView.INVISIBLE);

                owner.draggedView.setVisibility(TextView.INVISIBLE);

                owner.draggedView = null;

                owner.container.postInvalidate();
              } else {
                // 如果没有成功放置，将视图还原到初始位置
                TextView sourceText = (TextView) owner.draggedView.getTag();
                sourceText.setVisibility(TextView.VISIBLE);
                owner.draggedView.setVisibility(TextView.INVISIBLE);
                owner.draggedView = null;
              }
              return true;
            }
            break;
          case MotionEvent.ACTION_CANCEL:
            // A cancelled drag is undone the same way as a missed drop.
            if (owner.draggedView != null) {
              TextView sourceText = (TextView) owner.draggedView.getTag();
              sourceText.setVisibility(TextView.VISIBLE);
              owner.draggedView.setVisibility(TextView.INVISIBLE);
              owner.draggedView = null;
              return true;
            }
            break;
        }
        // Other actions, and UP or CANCEL with no drag in progress, are not consumed.
        return false;
    }
  }
}
