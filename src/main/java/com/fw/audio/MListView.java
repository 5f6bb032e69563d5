/*
 * A ListView with a pull-to-refresh header kept above the first row by a negative top padding
 * equal to its measured height. Touch events drive a state machine. A downward drag while the top
 * row shows goes from DONE to PULL_TO_REFRESH, and dragging the header fully into view switches to
 * RELEASE_TO_REFRESH. Lifting then enters REFRESHING and calls the listener. Only finishRefresh
 * leaves REFRESHING; it returns to DONE and animates the header away, using one of two Runnables
 * posted on the view to move the padding.
 */
package com.fw.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.chb.R;

/**
 * 说明：自定义ListView,实现下拉刷新功能，即前提本ListView为当前界面中可以滑动的组件
 *
 */
public class MListView extends ListView implements AbsListView.OnScrollListener{

	private LinearLayout headView;//头部下拉刷新的布局	
	private TextView tipText;//刷新提示信息，改变文字内容需要用到 
	private ImageView loadingImage;//刷新图标，显示刷新状态的动画
	private int headWidth,headHeight;//设置头部布局的宽和高
	private int firstVisibleItem;//当前显示在屏幕中的第一项的索引，索引从0开始，和数组下标一致
	private boolean isRecording = false;//是否记录了起始位置
	private int startY;//开始的Y坐标 
	private boolean isReleased = false;//判断是否从松开刷新状态切换到下拉刷新状态
	private static final int DONE=1;//完成，一个状态量
	private static final int RELEASE_TO_REFRESH = 2;//松开刷新，一个状态量
	private static final int PULL_TO_REFRESH = 3;//下拉刷新 ，一个状态量
	private static final int REFRESHING = 4;//正在刷新中，一个状态量
	private int state;//刷新状态
	private HeaderSnapper headerSnapper;//头部弹动刷新
	private HeaderHider headerHider;//头部恢复
	/**
	 * Clamped to no less than -headHeight; HeaderHider starts from this value.
	 */
	private int headOffset;//头部恢复后头部的偏移量
	/**
	 * Header padding past full view, clamped to at least 0; HeaderSnapper starts from this value
	 * on release.
	 */
	private int refreshOffset;//松开刷新后头部的偏移量
	/**加载动画*/
	AnimationDrawable loadingAnimation;
	
	/**
	 * 刷新监听器，当监听器实例存在时，执行刷新数据
	 */
	private OnRefreshListener refreshListener;
	//本类实例化所需的构造方法，attrs需要在XML文件中引入
	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * 初始化方法，主要实现对头部下拉刷新布局、变量和监听器的初始化
	 * @param context Activity上下文实例
	 */
	private void init(Context context) {
		Log.i("MyCusListView===>", "init()...");
		//通过LayoutInflater将下拉刷新头部布局实例化为headView
		headView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.head_cus_listview,null);
		//根据头部布局获取动画加载和文字提示的相对象
		loadingImage = (ImageView) headView.findViewById(R.id.loadingImageView); //加载图片
		tipText = (TextView) headView.findViewById(R.id.txtHeadTip); //头部刷新文字
		//测量方法，需要自己定义测量方法
		measureView(headView);
		//获取刷新布局的宽和高
		headWidth = headView.getMeasuredWidth();
		// The header has not been laid out yet, so these come from the manual measure above;
		// headHeight sets how far it hides and how far a drag must go to arm a refresh.
		headHeight = headView.getMeasuredHeight();
		Log.i("MyCusListView===>", "headView宽:["+ headWidth + "],高:["+ headHeight+"]");
		//设置刷新布局的位置
		headView.setPadding(0, -headHeight, 0, 0);
		headView.invalidate();
		
		//为ListView添加下拉刷新的头部布局
		addHeaderView(headView, null, false);
		//获得ListView对滑动事件，此对象应当实现OnScrollListener接口中的方法
		this.setOnScrollListener(this);
		//获取刷新动画对象
		loadingAnimation = (AnimationDrawable) loadingImage.getBackground(); 
		//将刷新状态置于刷新完毕
		state=DONE;
	}
	
	/**
	 * 自定义测量方法
	 * @param child 刷新头部布局
	 */
	private void measureView(View child) {
		Log.i("MyCusListView===>", "measureView()...");
		ViewGroup.LayoutParams params = child.getLayoutParams();
		//明显定义布局Layout的大小
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,//宽是父布局的大小可以变
					ViewGroup.LayoutParams.WRAP_CONTENT//高是高度自适应
					);
		}
		// The width spec comes from an unspecified parent of size 0. Height is exact only for a
		// fixed positive layout height; otherwise it is unconstrained, so the header reports its
		// natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Kept for onTouchEvent, which allows a pull only while this is 0.
	 */
	public void onScroll(AbsListView view, int item, int visibleItemCount, int totalItemCount) {
		firstVisibleItem = item;
	}

	/**
	 * Each event is passed on to ListView at the end, so normal scrolling and clicks go on while
	 * the header is tracked.
	 */
	public boolean onTouchEvent(MotionEvent event) {		
		//获取单点触摸的移动事件
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {//按下  
			//判断第一个Item是否在最顶部
			if (firstVisibleItem == 0) {
				isRecording = true;
				// startY is the anchor for every drag distance measured in ACTION_MOVE.
				startY = (int) event.getY();
				Log.i("MyCusListView===>", "从首次触摸点就开始记录...");
			}else{
				Log.i("MyCusListView===>", "首次触摸时firstItemIndex不为0,不执行下拉刷新");
			}
			Log.i("MyCusListView===>", "记录状态isRecored:"+ isRecording);
			break;
		}

		case MotionEvent.ACTION_UP://松开
			isRecording = false;
			Log.i("MyCusListView===>", "停止记录...,isRecored:"+ isRecording);
			// Releasing before the threshold cancels the pull and hides the header.
			if (state == PULL_TO_REFRESH) {
				Log.i("MyCusListView===>", "PULL_TO_REFRESH状态松手,回到原始状态");
				state=DONE;
				updateState();
				
			} else if (state == RELEASE_TO_REFRESH) {
				Log.i("MyCusListView===>", "RELEASE_TO_REFRESH状态松手,进入REFRESHING状态");
				state=REFRESHING;
				updateState();
								
				//弹动headLayout,使展现刷新状态
				if (headerSnapper != null) {// Stop current animation.
					headerSnapper.stop();
				}
				// Slides the header from its extra overscroll down to padding 0, leaving it fully
				// in view while refreshing.
				headerSnapper = new HeaderSnapper(refreshOffset);// Snap over the top.
				// Start next animation.
				post(headerSnapper);
				
				
				// 如果刷新监听对象存在，执行刷新操作
				notifyRefresh();
			
			} else if (state == REFRESHING) {
				// During a refresh, a release re-snaps the header only when it is at the top; if
				// it has scrolled away, it is left alone.
				if (firstVisibleItem == 0) {
					Log.i("MyCusListView===>", "REFRESHING状态松手,保持该状态,headView仍在顶部");
					//弹动headLayout,使展现刷新状态
					if (headerSnapper != null) {// Stop current animation.
						headerSnapper.stop();
					}
					if (headerHider != null) {// Stop list animation.
						headerHider.stop();
					}
					//弹动headLayout,保持刷新状态
					headerSnapper = new HeaderSnapper(refreshOffset);
					post(headerSnapper);
				}else{
					Log.i("MyCusListView===>", "REFRESHING状态松手,保持该状态,headView被推出顶部");
				}
			}
			break;
		case MotionEvent.ACTION_MOVE: {//拖动
			int tempY = (int) event.getY();
			// Covers a drag that began lower in the list: recording starts on the first move while
			// the top row shows, using that point as anchor.
			if (!isRecording && firstVisibleItem == 0) {//由于第一次没有记录成功，在此记录  
				isRecording = true;
				Log.i("MyCusListView===>", "从移动状态执行下拉刷新,开始记录...,isRecored:"+ isRecording);
				startY = tempY;				
			}
			if (isRecording ) {	
				// 如果向下拉动，更新状态为下拉刷新
				if(state == DONE &&((tempY - startY ) > 0)){
					state =PULL_TO_REFRESH;
					updateState();
				}
				//如果用户下拉了到整个头部的高度，就进一步将状态设置为松开刷新
				if (state==PULL_TO_REFRESH){
					// Pins the list to its top so the drag moves the header instead of scrolling
					// rows.
					setSelection(0);
					
					// Padding follows a third of the drag. With headHeight 60, a 90 px drag gives
					// -30, half shown; 180 px gives 0, which meets the threshold below.
					headView.setPadding(0,(tempY - startY) / 3 - headHeight,  0, 0);
					headOffset = (tempY - startY) / 3 - headHeight;
					if (headOffset <= -headHeight) {
						headOffset = -headHeight;
					}
					if ((tempY - startY) / 3 >= headHeight) {
						state=RELEASE_TO_REFRESH;
						isReleased = true;
						updateState();
					} else if ((tempY - startY) <= 0) {// 此处没有考虑滑动过界的情况
						state = DONE;
						updateState();
					}
					
				}
				if (state == RELEASE_TO_REFRESH) {
					setSelection(0);

					// 往上推了，推到了最上面的时候
					headView.setPadding(0,(tempY - startY) / 3 - headHeight, 0, 0);					

					headOffset = (tempY - startY) / 3 - headHeight;
					if (headOffset <= -headHeight) {
						headOffset = -headHeight;
					}
					
					// Keeps only the part of a third of the drag beyond the header height; with
					// headHeight 60, 240 px gives 20.
					refreshOffset = (tempY - startY) / 3 - headHeight;
					if (refreshOffset <= 0) {
						refreshOffset = 0;
					}
					
					
					// Falling back under the threshold returns to PULL_TO_REFRESH without ending
					// the gesture.
					if ((tempY - startY) / 3 < headHeight) {
						state=PULL_TO_REFRESH;
						updateState();
					}
					
				}	
				
				// The header is already fully shown while refreshing, so the padding is a whole
				// third of the drag, with no -headHeight.
				if (state == REFRESHING && (tempY - startY) > 0) {
					// 往下移头部Layout
					headView.setPadding(0, (tempY - startY) / 3, 0, 0);	
					
					headOffset = (tempY - startY) / 3;
					if (headOffset <= -headHeight) {
						headOffset = -headHeight;
					}
					refreshOffset = (tempY - startY) / 3;
					if (refreshOffset <= 0) {
						refreshOffset = 0;
					}
				}	
			}

			break;
		}//MOVE
		}

		return super.onTouchEvent(event);
	}
	
	private void notifyRefresh(){
		if(refreshListener!=null){
			refreshListener.onRefresh();
		}
	}
	
	/**
	 * 設置刷新监听器
	 * @param refreshListener 刷新监听器
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener){
		this.refreshListener = refreshListener;
	}
	
	/**
	 * 完成刷新
	 */
	public void finishRefresh(){
		// Ends a refresh from any state; updateState then animates the header out of sight.
		state = DONE;
		updateState();
	}
	
	/**
	 * 定义刷新监听器接口
	 */
	public interface OnRefreshListener{		
		public abstract void onRefresh();		
	}
	
	/**
	 * 根据刷新状态执行相应的操作
	 */
	private void updateState(){
		// Only DONE starts a header animation. The other states set the tip text, and REFRESHING
		// also starts the loading animation.
		switch(state) {
		case DONE:
			Log.i("MyCusListView===>", "当前状态:DONE");	
			
			// Reaching DONE mid-drag only stops recording, and the next move re-anchors. Otherwise
			// a positive offset is cut to 0, so the hide starts no lower than a fully shown
			// header.
			if (isRecording == true) {
				isRecording = false;
			} else {
				if (headOffset >= 0 ) {
					headOffset = 0;
				}
			}

			isReleased = false;
			
			this.loadingAnimation.stop();
			tipText.setText(R.string.down_load);
			
			// Both Runnables are stopped first, so no earlier one keeps writing the padding once
			// the hide starts.
			if (headerHider != null) {// Stop current animation.
				headerHider.stop();
			}
			if (headerSnapper != null) {// Stop next animation.
				headerSnapper.stop();
			}

			headerHider = new HeaderHider(headOffset);// Hide headerLayout.
			// Start.
			post(headerHider);
		
			break;
		case RELEASE_TO_REFRESH:
			Log.i("MyCusListView===>", "当前状态:RELEASE_TO_REFRESH");
			
			tipText.setText(R.string.loosen_load);			
			break;
		case PULL_TO_REFRESH:
			Log.i("MyCusListView===>", "当前状态:PULL_TO_REFRESH");
			Log.i("MyCusListView===>", "是否从松开刷新回到下拉刷新...isBack:" + isReleased);
			// 头部提示信息
			tipText.setText(R.string.down_load);			
			break;
		case REFRESHING:
			Log.i("MyCusListView===>", "当前状态:REFRESHING");
			loadingAnimation.start();
			tipText.setText(R.string.load);
			break;
		}
	}
	
	/**
	 * Snap动画
	 */
	private class HeaderSnapper implements Runnable{
		/**
		 * Moves the header's top padding from targetPadding down to 0 over 200 ms, re-posting
		 * itself every 16 ms.
		 */
		private long startTime = -1;
		/**
		 * Starts at 1, above the stop bound, so the first run, which only records the start time,
		 * re-posts instead of stopping.
		 */
		private int currentPadding=1;
		private boolean running = true;

		private Interpolator interpolator = new DecelerateInterpolator();
		private int targetPadding;
		public HeaderSnapper(int pad) {
			targetPadding = pad;
		}
		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Elapsed time is scaled so 200 ms maps to 1000; 100 ms gives 500, an
				// interpolation input of 0.5. Later frames clamp at 1000.
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / 200;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				// Decelerating share of the distance: the padding is target - target*f, reaching 0
				// when f is 1.
				int offset = Math.round((targetPadding) * interpolator.getInterpolation(normalizedTime / 1000f));
				currentPadding = targetPadding - offset;
				headView.setPadding(0, currentPadding, 0, 0);
			}

			if (running && currentPadding > 0) {
				postDelayed(this, 16);
			} else {
				stop();
			}
		}
		/**
		 * Marks the run as over and removes any pending post of this Runnable.
		 */
		public void stop() {
			running = false;
			removeCallbacks(this);
		}		
	}
	
	/**
	 * Hide动画
	 *
	 */
	private class HeaderHider implements Runnable{
		/**
		 * Moves padding from targetPadding to -headHeight over 200 ms; the distance is
		 * targetPadding + headHeight, so 0 with headHeight 60 slides 60 px.
		 */
		private long startTime = -1;
		/**
		 * -1 lets the first run re-post whenever headHeight is above 1.
		 */
		private int currentPadding=-1;
		private boolean running = true;
		
		private Interpolator interpolator = new DecelerateInterpolator();
		private int targetPadding;
		public HeaderHider(int pad) {
			targetPadding = pad;
		}
		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / 200;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				int offset = Math.round((targetPadding + headHeight) * interpolator.getInterpolation(normalizedTime / 1000f));
				currentPadding = targetPadding - offset;
				headView.setPadding(0, currentPadding, 0, 0);
			}

			// Stops once the header reaches -headHeight, fully hidden.
			if (running && currentPadding > -headHeight) {
				postDelayed(this, 16);
			} else {
				stop();
			}
		}
		public void stop() {
			running = false;
			removeCallbacks(this);
		}		
		
	}

	

}
