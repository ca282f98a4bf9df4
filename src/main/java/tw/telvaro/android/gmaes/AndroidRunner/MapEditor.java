/*
 * Lets the user build a level on a full-screen grid and keep it as a comma-separated text file in
 * the app's external storage folder. The screen is split into 24 columns by 15 rows, and every
 * tile bitmap is scaled to one cell. The inner view holds a 16x24 int grid: row 0 is drawn as a
 * toolbar, and row 15 is a brick floor that is never drawn. Touches go through a GestureDetector
 * to a listener that either picks a tool or writes the chosen cell code into the grid, then
 * requests a redraw that also recounts the player marker. Saving, loading, deleting and clearing
 * share the grid, the current file name and the storage folder, and closing the activity goes
 * through a dialog that can save first.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MapEditor extends Activity {

	private MyMapEditor editor;
	/**
	 * Screen size in pixels, read once from the display metrics in onCreate.
	 */
	private int sw,sh;
	/**
	 * Width and height of one grid cell in pixels; every drawing position and touch-to-cell
	 * conversion divides or multiplies by these.
	 */
	private float wp,hp;
	private Resources res;
	
	/**
	 * Tile and toolbar icons, each prescaled to exactly one cell except bmp_point, which is half a
	 * cell.
	 */
	private Bitmap 
	bmp_bricks, bmp_point,
	bmp_ladder,bmp_ladder1,
	bmp_hbar,bmp_man,bmp_enemy,bmp_apple,
	bmp_open, bmp_delete,bmp_save,bmp_new,
	bmp_eraser ,bmp_next
	;

	/**
	 * openPath is set to the same folder as savePath, so files listed for loading are the ones
	 * saving writes.
	 */
	private File root,savePath,openPath;
	/**
	 * openname is the file last loaded, or null after a clear; save pre-fills it and delete acts
	 * on it.
	 */
	private String savename,openname;
	/**
	 * Kept in fields so their own click handlers can dismiss them.
	 */
	private AlertDialog issaveDialog,openDialog,deleteDialog;
	/**
	 * Names shown in the load dialog; the clicked index selects from this same array.
	 */
	private String[] openlist;
	/**
	 * Set by saveMap so the save handler knows to close the activity after a successful write.
	 */
	private boolean isQuit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		sw = metrics.widthPixels;
		sh = metrics.heightPixels;
		// For example, a 1920x1080 screen gives cells of 80 by 72 pixels.
		wp = sw / 24f; 
		hp = sh / 15f; 
		editor = new MyMapEditor(this);
		editor.setBackgroundResource(R.drawable.bg);
		setContentView(editor);

		root = Environment.getExternalStorageDirectory();
		savePath = new File(root.getAbsolutePath() + "/Android/data/" + getPackageName() 
				+ "/UserMap");
		openPath = savePath;
		// The folder must exist before saving into it or listing it for the load dialog.
		if (!savePath.exists() ){						//如果這個路徑不存在
			savePath.mkdirs(); // 建立所有的路線
		}
		openname = null; // 開啟檔案名稱
		
		
		Bitmap bmp_src;
		int source_w,source_h;
		Matrix matrix = new Matrix();
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.bricks);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		// Scales the source so the result is exactly one cell, whatever the drawable's own size;
		// the same matrix is reset before each later tile.
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_bricks = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.ladder);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_ladder = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.ladder_1);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_ladder1 = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.hbar);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_hbar = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.apple);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_apple = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.android);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_man = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.enemy1);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_enemy = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.next);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_next = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.save);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_save = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.open);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_open = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.eraser);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_eraser = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.newmap);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_new = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.delete);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		matrix.postScale(wp/source_w,hp/source_h);
		bmp_delete = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
		bmp_src = BitmapFactory.decodeResource(res, R.drawable.point);
		source_w = bmp_src.getWidth();
		source_h = bmp_src.getHeight();
		matrix.reset();
		// Half a cell in each direction; onDraw offsets it by a quarter cell so it sits centred in
		// the selected toolbar cell.
		matrix.postScale(wp/2f/source_w,hp/2f/source_h);
		bmp_point = Bitmap.createBitmap(bmp_src, 0, 0, source_w, source_h, matrix, true);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Any request to close the activity, including the back key, shows a choice between saving
	 * first and leaving at once instead of closing directly.
	 */
	@Override
	public void finish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.warn));
		builder.setPositiveButton(res.getString(R.string.savequit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passing true makes the save handler call quit() only after the file is written;
				// an empty name or a write error leaves the activity open.
				editor.saveMap(true);
			}	
		});
		builder.setNegativeButton(res.getString(R.string.quit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quit();
			}
		});
		issaveDialog = builder.create(); // 建立 Dialog
		issaveDialog.show(); // 顯示 Dialog
	}
	
	/**
	 * Calls the base finish directly; going through the override would just show the dialog again.
	 */
	private void quit(){
		super.finish();
	}
	
	private class MyMapEditor extends View{
		/**
		 * Cell codes indexed [row][column]; 16 rows so the fixed floor row exists in memory and in
		 * saved files.
		 */
		private int[][] map;
		/**
		 * Maps a tool index to the cell code it paints: index 0 is the eraser, and indexes 1 to 7
		 * follow the toolbar tiles from left to right.
		 */
		private int mode[];
		/**
		 * now is the selected tool index into mode; count_man is 1 when the last draw found a
		 * player cell; now_r and now_c are the cell last painted.
		 */
		private int now,count_man,now_r,now_c;
		private GestureDetector gestures;
		private Paint info_txt;
		
		public MyMapEditor(Context context) {
			super(context);
			map = new int [16][24];
			//0: 無
			//1: 磚
			//2: 梯子
			//3: 單槓
			//7: 怪
			//8: Man
			//9: apple
			//-1:梯子頂
			//-9:門
			mode = new int[]{0, 1, 2, 3, 7, 8, 9, -1};
			now = 1;
			count_man =0;
			now_c = 0;
			now_r = 0;
			
			info_txt = new Paint();
			info_txt.setColor(Color.LTGRAY);
			info_txt.setAlpha(128);
			info_txt.setTextSize(128f);
			info_txt.setStrokeWidth(2f);
			// Starts with an empty level that already has the floor and exit in place.
			clearMap();
			gestures = new GestureDetector(context, new MyGestureListener());
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every touch goes to the detector; its return value decides whether the view keeps
			// receiving the rest of the gesture.
			return gestures.onTouchEvent(event);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Light, half-transparent label drawn behind the tiles at the height of row 4.
			canvas.drawText(res.getString(R.string.editmode), wp*0, hp*4, info_txt);
			
			// Recounted on every draw, so the touch handlers see the state as of the last repaint.
			count_man = 0;
			// Stops before the last row, so the floor row is never drawn or edited.
			for (int r=0; r<map.length -1; r++){
				// Row 0 shows the tool icons instead of map cells, two cells per icon.
				if (r == 0){
					canvas.drawBitmap(bmp_bricks, wp*0, r*hp, null);
					canvas.drawBitmap(bmp_ladder, wp*2, r*hp, null);
					canvas.drawBitmap(bmp_hbar, wp*4, r*hp, null);
					canvas.drawBitmap(bmp_enemy, wp*6, r*hp, null);
					canvas.drawBitmap(bmp_man, wp*8, r*hp, null);
					canvas.drawBitmap(bmp_apple, wp*10, r*hp, null);
					canvas.drawBitmap(bmp_ladder1, wp*12, r*hp, null);
					
					canvas.drawBitmap(bmp_eraser, wp*14, r*hp, null);
					canvas.drawBitmap(bmp_delete, wp*16, r*hp, null);
					canvas.drawBitmap(bmp_new, wp*18, r*hp, null);
					canvas.drawBitmap(bmp_open, wp*20, r*hp, null);
					canvas.drawBitmap(bmp_save, wp*22, r*hp, null);
					
					// Each toolbar tile is two cells wide, so the marker for selection n sits at
					// column 2*(n-1). For example, n=3 is placed at column 4, the bar; the eraser
					// (n=0) sits at column 14.
					canvas.drawBitmap(bmp_point, wp*(now==0 ? 14 : 2*(now-1)) + wp/4f, r*hp+hp/4f, null);
					
					// Drawn at column 23, the same cell where clearMap stores the exit code.
					canvas.drawBitmap(bmp_next, wp*23, r*hp, null);
				}else{
					// Codes 0 and any value not matched below draw nothing, leaving the background
					// visible.
					for (int c=0; c<map[r].length; c++){
						//0: 無
						//1: 磚
						//2: 梯子
						//3: 單槓
						//7: 怪
						//8: Man
						//9: apple
						//-1:梯子頂
						//-9:門
						if (map[r][c]==1 ){
							canvas.drawBitmap(bmp_bricks, wp*c, r*hp, null);
						}else if (map[r][c]==2){
							canvas.drawBitmap(bmp_ladder, wp*c, r*hp, null);
						}else if (map[r][c]==3){
							canvas.drawBitmap(bmp_hbar, wp*c, r*hp, null);
						}else if (map[r][c]==7){
							canvas.drawBitmap(bmp_enemy, wp*c, r*hp, null);
						}else if (map[r][c]==8){
							canvas.drawBitmap(bmp_man, wp*c, r*hp, null);
							// Only presence is recorded, so the value stays 0 or 1 however many
							// player cells exist.
							count_man = 1;
						}else if (map[r][c]==9){
							canvas.drawBitmap(bmp_apple, wp*c, r*hp, null);
						}else if (map[r][c]==-9){
							canvas.drawBitmap(bmp_next, wp*c, r*hp, null);
						}else if (map[r][c]==-1){
							canvas.drawBitmap(bmp_ladder1, wp*c, r*hp, null);
						}
					}
				}
			}
		}
	
		
		/**
		 * Turns taps and drags into tool selection or cell painting on the shared grid.
		 */
		private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
			@Override
			public boolean onDown(MotionEvent e) {
				boolean ret = false;
				// Pixel to cell: with 80x72 cells, a touch at (250, 150) is column 3, row 2.
				int click_r = (int)(e.getY() / hp);
				int click_c= (int)(e.getX() / wp);

				if (click_r == 0){
					if (click_c <= 13){  // 選到 地圖磚塊
						// Pairs of columns map to one tool: columns 4 and 5 both give 3, the bar.
						now = click_c/2 + 1;
						postInvalidate();
					}else if (click_c==18 || click_c==19){ // new
						clearMap();
					}else if (click_c==20 || click_c==21){
						openMap();
					}else if (click_c==22){ // save
						saveMap(false);
					}else if (click_c==16 || click_c==17){ // delete
						deleteMap();
					}else if (click_c==14 || click_c==15){
						now = 0; // eraser
						postInvalidate();
					}
				}else{
					// Clamps touches past the last row or column onto the edge cell.
					now_r = click_r>=15? 14 : click_r;
					now_c = click_c>=24? 23 : click_c;
					// Keeps at most one player: the first player cell found, scanning row by row,
					// is cleared before the new one is set.
					if (count_man==1 && mode[now]==8){
						//map裡面只能有一個man,地圖中原本的man要改成空白, 再將新繪製的設為man
						search:
						for (int r=0; r<map.length; r++){
							for (int c=0; c<map[r].length; c++){
								if (map[r][c]==8){
									map[r][c] = 0; //改成空白
									break search;
								}
							} 
						}
						map[now_r][now_c] = 8;
					}else if (count_man==0 || (count_man==1 && mode[now]!=8) ){
						map[now_r][now_c] = mode[now];
					}
					postInvalidate();
					// Returning true only for grid touches lets the detector go on to report
					// drags; a toolbar touch returns false, so that gesture ends there and paints
					// nothing.
					ret = true;
				}
				
				
				
				return ret;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				// While dragging, the cell under the finger is painted using the same one-man rule
				// as a single tap; a drag into the toolbar paints row 1, so row 0 keeps the exit.
				int click_r = (int)(e2.getY() / hp);
				int click_c= (int)(e2.getX() / wp);
				now_r = click_r>=15? 14 : click_r<1? 1 : click_r;
				now_c = click_c>=24? 23 : click_c;
				if (count_man==1 && mode[now]==8){
					//map裡面只能有一個man,地圖中原本的man要改成空白, 再將新繪製的設為man
					search:
					for (int r=0; r<map.length; r++){
						for (int c=0; c<map[r].length; c++){
							if (map[r][c]==8){
								map[r][c] = 0; //改成空白
								break search;
							}
						} 
					}
					map[now_r][now_c] = 8;
				}else if (count_man==0 || (count_man==1 && mode[now]!=8) ){
					map[now_r][now_c] = mode[now];
				}
				postInvalidate();
				
				
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		
		
		
		
		
		/**
		 * Asks for a file name and writes the grid as 16 lines of 24 comma-separated integers;
		 * with quit true, a successful write also closes the activity.
		 */
		private void saveMap(boolean quit){
			isQuit = quit;
			LayoutInflater inflater = LayoutInflater.from(MapEditor.this);
			final View dview = inflater.inflate(R.layout.dialog_save, null);
			EditText et = dview.findViewById(R.id.savename); // 找到 dialog_saev裡面唯一的 物件
			// Pre-fills the last loaded name so saving again overwrites that file unless the user
			// renames it.
			et.setText(openname!=null ? openname : "");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MapEditor.this);
			builder.setTitle(res.getString(R.string.levelname)); // 標題
			builder.setView(dview); // 修改對話盒的 view的物件 , 這項必須加入對話盒物件中
			builder.setCancelable(true); // 設置回上建(代表可以取消對話盒)
			// 建立經儀鍵， 需要傳入 監聽器，一按下正向鍵，自動啟動 onClick
			builder.setPositiveButton(res.getString(R.string.save), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 這邊的 which 沒什麼用
					EditText et = dview.findViewById(R.id.savename); // 找到 dialog_saev裡面唯一的 物件
					savename = et.getText().toString(); // 要存檔的檔名
					
					try {
						// An empty name writes nothing and shows no message; the dialog simply
						// closes.
						if (savename.length() > 0){
							BufferedWriter bw = new BufferedWriter(
									new FileWriter(savePath.getAbsolutePath() + "/" + savename));
							StringBuffer lineBuf;
							for (int r=0; r<map.length; r++){
								lineBuf = new StringBuffer();
								// Rows 0 to 14 are written from the grid, so row 0 keeps the exit
								// code at column 23; for example, a row with only a brick in
								// column 0 becomes "1" followed by 23 ",0" entries and a newline.
								if ( r < map.length-1 ){
									for (int c=0; c<map[r].length; c++){
										lineBuf.append(map[r][c]);
										if (c==map[r].length -1){ //最後一個
											lineBuf.append( "\n");
										}else{
											lineBuf.append( ",");
										}
									}
									bw.write(lineBuf.toString());  // 輸出地圖
								}else{
									// 終點就固定加上一行
									bw.write("1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1"+"\n");
								}
							}
							// The file is complete only after flush and close, which is why the
							// success message and the quit come after them.
							bw.flush();
							bw.close();
							Toast.makeText(MapEditor.this, res.getString(R.string.saveok), Toast.LENGTH_LONG).show();
							if (isQuit){
								quit();
							}
						}
					} catch (FileNotFoundException e) {
						// A failed open or write is reported with the exception message, and the
						// activity stays open even when quitting was requested.
						e.printStackTrace();
						Toast.makeText(MapEditor.this, e.getMessage(), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(MapEditor.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}	
			});
			AlertDialog alert = builder.create(); // 產生 AlertDialog 這個物件
			alert.show(); // 顯示 Dialog
		}
		
		/**
		 * Offers the files in the storage folder and fills the grid from the one chosen.
		 */
		private void openMap(){
			openlist = savePath.list();
			AlertDialog.Builder builder = new AlertDialog.Builder(MapEditor.this);
			builder.setTitle("Load Level");
			builder.setSingleChoiceItems(openlist, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// Remembered before reading so later save and delete calls target this file.
					openname = openlist[index];
					BufferedReader br;
					try {
						br = new BufferedReader(
							new FileReader(openPath.getAbsolutePath() + "/" + openname));
						String line;
						String text[]; 
						
						int i=0,j=0;
						// Fills the grid line by line from the top; each line must hold at most 24
						// integers and the file at most 16 lines, as saveMap writes them.
						while ((line=br.readLine())!=null){
							text = line.split(",");
							for (String v : text){
								map[i][j++] = Integer.parseInt(v);
							}
							j=0;i++;
						}
						br.close();
						// Closes the list only after a successful read; on an I/O error the dialog
						// stays up.
						openDialog.dismiss();
						postInvalidate();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			openDialog = builder.create();
			openDialog.show();
		}
		
		/**
		 * Only acts after a file has been loaded, because it deletes the file named by openname.
		 */
		private void deleteMap(){
			if (openname!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(MapEditor.this);
				builder.setMessage(res.getString(R.string.dellevel) + openname +"?");
				
				builder.setPositiveButton(res.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Built from openPath, the folder the name was listed from.
						File deletefile = new File(openPath.getAbsolutePath()+"/"+openname);
						if (deletefile.exists()){
							deletefile.delete();
							Toast.makeText(MapEditor.this, res.getString(R.string.delok),2000).show();
							// Clearing also resets openname, so a second delete does nothing until
							// another file is loaded.
							clearMap();
						}else{
							Toast.makeText(MapEditor.this, res.getString(R.string.datanotfound),2000).show();
						}
						// Dismissed in both outcomes so the dialog never lingers.
						deleteDialog.dismiss();
					}
				});
				
				builder.setNegativeButton(res.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteDialog.dismiss();
							}
				});
				deleteDialog = builder.create();
				deleteDialog.show();
			}
			
		}
		
		/**
		 * Replaces the grid with a new empty one, then sets the floor row to bricks and the exit
		 * cell.
		 */
		private void clearMap(){
			map = new int [16][24];
			for (int c=0; c<24; c++){
				map[15][c] = 1;
			}
			// Places the exit at row 0, column 23, under the toolbar's last icon; the touch
			// handlers never write to row 0.
			map[0][23] = -9;
			// Forgets the loaded file so saving asks for a fresh name and delete is disabled.
			openname = null;
			postInvalidate(); // 重畫
		}
		
	}  //inner class
	
	
}
