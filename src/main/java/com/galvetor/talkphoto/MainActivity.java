/*
 * Inflates the three guide pages once into an array that a PagerAdapter hands to the ViewPager,
 * while a page-change listener slides the cursor image one step per page and a click on the last
 * page's image finishes the activity.
 */
package com.galvetor.talkphoto;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The first-launch guide that TalkingphotoActivity starts once. The pager shows lay1, lay2 and
 * lay3; the cursor under it moves to mark the page shown, and the picture on the last page
 * closes the guide.
 */
public class MainActivity extends Activity
{
	private View[] pages;		//引导页
	private ImageView cursor;	//页面指示
	private int offset;			//每页指示移动的距离

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main1);

		pages = new View[] {
				getLayoutInflater().inflate(R.layout.lay1, null),
				getLayoutInflater().inflate(R.layout.lay2, null),
				getLayoutInflater().inflate(R.layout.lay3, null) };
		cursor = (ImageView) findViewById(R.id.cursor);
		// Splits the screen width evenly among the pages, so on a 1080-pixel-wide screen each step
		// is 360 and the last page puts the cursor at 720; integer division drops any remainder.
		offset = getResources().getDisplayMetrics().widthPixels / pages.length;

		pages[2].findViewById(R.id.image).setOnClickListener(new View.OnClickListener()	//立即体验
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.vPager);
		pager.setAdapter(new PagerAdapter()
		{
			public int getCount()
			{
				return pages.length;
			}

			public boolean isViewFromObject(View view, Object object)
			{
				// Holds because instantiateItem returns the page view itself as the key.
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position)
			{
				// Each position reuses one prebuilt view, so destroyItem must remove it before it
				// comes back; adding a view that still has a parent throws.
				container.addView(pages[position]);
				return pages[position];
			}

			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				cursor.setTranslationX(position * offset);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}
		});
	}
}
