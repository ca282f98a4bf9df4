/*
 * Main menu activity that loads sound, speed and reached level from the "UserData" preferences and
 * shows a grid of 160 levels, with those up to the reached level unlocked. Its buttons toggle
 * sound, cycle speed, show help, open the map editor, or list user map files. Tapping an unlocked
 * level or a map file launches PlayGame with the screen size and cell size. When the game returns,
 * the activity rereads the level from preferences and rebuilds the grid.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Activity {

	private GridView gv;
    /**
     * Indexed by speed - 1. The click handler only produces speeds 1 to 3, so it reads only the
     * first three entries.
     */
    private static int[] speed_level = {R.string.speed_slow, R.string.speed_normal, R.string.speed_fast, R.string.speed_veryfast};	
	private static Resources res;
	private ImageView set_sound, set_speed, get_help , edit, mymap;
	private TextView txt_speed ;
	private static SharedPreferences sp;
	private static SharedPreferences.Editor editor;
	/**
	 * sw and sh hold the screen size in pixels. speed is the stored game speed, which defaults to
	 * 2.
	 */
	private static int user_level, sw, sh, speed;
	/**
	 * Size of one cell when the screen is divided into 24 columns by 16 rows.
	 */
	private static float wp, hp;
    private static boolean isSound  ;
    ArrayList<String> aid, lid, levelname, leveldata,user ;
   
	
    private File root;
    private File openPath;
    private File shareFile;

    private String[] openlist;
    private AlertDialog openDialog;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		// 1. 轉換基礎畫面
		setContentView(R.layout.main);
     
		// 2. 建立一些重要的物件 + 相關的 listener  
		res = getResources();
	    
		// User maps live under the app's folder on external storage. The folder is created here so
		// that openMyMap can list it.
		root = Environment.getExternalStorageDirectory();
		openPath = new File(root.getAbsolutePath() + "/Android/data/" +
                getPackageName()+"/UserMap" );
		
	  if (!openPath.exists()) openPath.mkdirs();
	  // Level file path that startGame(String) uses when it is given the name "share".
	  shareFile = new File( root.getAbsolutePath()+"/Android/data/" +
             getPackageName()+"/"+ res.getString(R.string.sharelevel));
	  
		
		gv = findViewById(R.id.gv);
		set_sound = findViewById(R.id.set_sound);
		set_speed = findViewById(R.id.set_speed);
		get_help = findViewById(R.id.get_help);
		txt_speed = findViewById (R.id.txt_speed);
		
		edit = findViewById (R.id.edit);
		mymap = findViewById (R.id.mymap);
		// 3. 讀取先前資料 ,載入SP
		// 讀取基本資料
		DisplayMetrics dm = res.getDisplayMetrics();
		sw = dm.widthPixels; 		sh = dm.heightPixels;    // 取得螢幕的資料
		// For example, a 1920x1080 screen gives wp = 80 and hp = 67.5.
		wp = (float)sw/24;		    hp = (float)sh/16;         // 以及地圖的等分資料			
		sp = getSharedPreferences("UserData", MODE_PRIVATE);
		editor = sp.edit();
		
		
        // With the default of 0, only the first level in the grid is unlocked.
        user_level = sp.getInt("level",0);//history user level
        isSound = sp.getBoolean("sound", true);
        speed = sp.getInt("speed",2);
      //初始，先存起來
        editor.putBoolean("sound", isSound);
        editor.putInt("speed", speed);
  	  editor.commit() ;

        // 4. 將讀取到的資料, 顯示出來
        txt_speed.setText(speed+"");
        
		set_speed.setOnClickListener (new View.OnClickListener (){
 
			public void onClick(View v) {
				// Cycles 3 to 1, otherwise adds one. For example, 2 becomes 3 and 3 becomes 1. Any
				// stored value of 3 or more also wraps to 1.
				if (speed >= 3) speed  = 1;
				else speed += 1;
				txt_speed.setText(speed + "");
				  editor.putInt("speed", speed);
				  editor.commit() ;
				  Toast.makeText(MainMenu.this, res.getString(speed_level[speed-1]), Toast.LENGTH_SHORT).show();
			}			
		});
      
		// Shows the icon for the loaded sound state before the first toggle.
		set_sound.setImageResource(  (isSound)? R.drawable.sound_on : R.drawable.sound_off);
		set_sound.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				isSound = !isSound;
				set_sound.setImageResource( (isSound)? R.drawable.sound_on : R.drawable.sound_off);
				editor.putBoolean("sound", isSound);
				editor.commit();
			}
			
		});
        get_help.setOnClickListener (new View.OnClickListener (){
			public void onClick(View v) {
		        LayoutInflater inflater = LayoutInflater.from(MainMenu.this);
		        View dialogView = inflater.inflate(R.layout.help_dialog, null);
		        AlertDialog.Builder dialog = new AlertDialog.Builder(MainMenu.this);
		        dialog.setView(dialogView);
			    dialog.setMessage(res.getString(R.string.info));
			    dialog.setCancelable(true);
			    dialog.setTitle(res.getString(R.string.howto));
			    
			    AlertDialog alert = dialog.create();
			    alert.show();
			}
		}); 
        
    	edit.setOnClickListener (new View.OnClickListener (){
			 
			public void onClick(View v) {
				
				 Intent intent = new Intent(MainMenu.this, MapEditor.class);   
				 startActivity(intent);
                
			}			
		});
        
    	mymap.setOnClickListener (new View.OnClickListener (){
			 
    		public void onClick(View v) {
				
               openMyMap();
                
			}			
		});
      reloadMenu();
	}

	private void openMyMap(){
		  // Holds bare file names. The chosen name is joined to openPath in the item listener.
		  openlist = openPath.list();
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle(res.getString(R.string.playlevel));
	      builder.setSingleChoiceItems(openlist, -1,
	                                   new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int index) {
	      // openDialog is a field because the listener must dismiss the dialog that is created
	      // after the listener itself.
	      startGame(openPath.getAbsolutePath()+"/"+openlist[index]);
	      openDialog.dismiss();
	        }
	      });
	      openDialog =  builder.create();
	      openDialog.show();
	}
	
	
	private void reloadMenu(){
    	String[] from = { "level_img", "level_txt"};
    	int[] to = { R.id.level_img , R.id.level_txt };
    	
    	ArrayList<HashMap<String,Object>> item = new ArrayList<HashMap<String,Object>>();
    	// Builds one entry per position from 0 to 159. The position doubles as the level number
    	// shown in level_txt.
    	for(int i=0;i<=159;i++){
    		// Levels up to and including user_level get the unlocked image. The rest get the
    		// locked one.
    		if (i <= user_level) {
    			HashMap<String,Object> map = new HashMap<String,Object>();
    			map.put("level_img", R.drawable.android);
	    		map.put("level_txt", i  );
	    		item.add(map);		
	    		
    		}else {
    			HashMap<String,Object> map = new HashMap<String,Object>();
    			map.put("level_img", R.drawable.enemy_yet);
	    		map.put("level_txt", i  );
	    		item.add(map);		
					}
				}
    	    SimpleAdapter adapter = new SimpleAdapter(this, item, R.layout.menuitem, from, to);
    	    gv.setAdapter( adapter );
    	    gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		                // Taps on locked positions do nothing.
		                if (position <= user_level ) {
		                	startGame( position);
		                }
				}   		
        	});
	       
    	    // Scrolls so the highest unlocked level is visible with up to four before it. For
    	    // example, level 10 selects position 6.
    	    gv.setSelection( (user_level > 4 )  ?  user_level-4 :0 );	
			}

	// intent 到 play game
	private void startGame(int level) {
        Intent intent = new Intent(MainMenu.this, PlayGame.class);
        // Mode 0 passes a built-in level number. Mode 1, in the String overload, passes a level
        // file path.
        intent.putExtra("mode",0);
        intent.putExtra("level", level);              
		intent.putExtra("sw", sw);
		intent.putExtra("sh", sh);
		intent.putExtra("wp", wp);
		intent.putExtra("hp", hp);
 
		// The result is not read. onActivityResult only rereads preferences.
		startActivityForResult(intent,1);
 
		
	}  
	
	private void startGame(String level) {
        Intent intent = new Intent(MainMenu.this, PlayGame.class);
          intent.putExtra("mode",1);
        if(level.equals("share")) 
       	  intent.putExtra("level", shareFile.getAbsolutePath());
        else  intent.putExtra("level", level );
        
		intent.putExtra("sw", sw);
		intent.putExtra("sh", sh);
		intent.putExtra("wp", wp);
		intent.putExtra("hp", hp);
 
		startActivityForResult(intent,1);
 
		
	}  

	protected void onActivityResult(int requestCode,
			                            int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  // Picks up any new level stored while the game ran, then redraws the grid so newly
		  // unlocked levels appear.
		  user_level = sp.getInt("level",0);//history user level
		  reloadMenu();
		  
		  
	}
	
	@Override
	public void finish() {
			     super.finish();
	}
	@Override
	protected void onDestroy() {
			 super.onDestroy();
	}
	
   
}
