/*
 * Shows an intro screen whose image plays an animation on start and keeps the display awake.
 * Tapping the image steps through four story pictures and then opens MainMenu. Tapping the skip
 * text opens MainMenu at once; both ways close this screen.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class Welcome extends Activity {
	private ImageView welcome_img;
	private TextView welcome_skip;
	/**
	 * Number of taps already handled on the image; the switch reads it before it is incremented.
	 */
	private int nowImgIndex = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on only while this window is visible.
        getWindow().setFlags(
        					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.welcome);
        
        welcome_img = findViewById(R.id.welcome_img);
        Animation an = AnimationUtils.loadAnimation(this, R.anim.myanim);
        welcome_img.startAnimation(an);
        
        welcome_skip = findViewById(R.id.welcome_skip);
        welcome_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Welcome.this,MainMenu.class);
				startActivity(intent);
				// Finishing after starting the menu keeps Back from returning here.
				finish();
			}
		});
        
        // Each tap shows the next story page; after the last one, go to the main menu.
        welcome_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trace: taps one to four see 0 to 3 and show story1 to story4; the fifth tap sees
				// 4 and leaves.
				switch(nowImgIndex){
				case 0:
					welcome_img.setImageResource(R.drawable.story1);
					break;
				case 1:
					welcome_img.setImageResource(R.drawable.story2);
					break;
				case 2:
					welcome_img.setImageResource(R.drawable.story3);
					break;
				case 3:
					welcome_img.setImageResource(R.drawable.story4);
					break;
				case 4:
					Intent intent = new Intent(Welcome.this,MainMenu.class);
					startActivity(intent); 
					finish();
					break;
				}
				nowImgIndex++;
			}
		});
    }
    
    @Override
    public void finish() {
    	super.finish();
    }
}
