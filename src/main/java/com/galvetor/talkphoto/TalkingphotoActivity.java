/*
 * Lets the user take or pick a photo, record a voice clip while holding a button, and hide that
 * recording inside the photo's pixels, saving the result as a PNG. Tapping a photo that carries a
 * hidden clip extracts the clip and plays it. tgpto2 wraps the recording file in a payload made of
 * a four-byte marker and a four-byte length, written most significant byte first. inserttext
 * spreads the payload bits over the low colour bits of the shared bitmap, and checktype and
 * bitmapto3gp read them back. The bitmap field is the one shared image: onCreate and
 * onActivityResult replace it, the embedding worker thread writes into it, and the click handler
 * reads it.
 */
package com.galvetor.talkphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;

/**
 * The single screen of the app. Its image, audio and file state lives in its fields, and its
 * temporary files use fixed names under the TalkingPhoto folder on external storage.
 */
public class TalkingphotoActivity extends Activity
{
	/**
	 * Read from the "count" preferences before onCreate overwrites it with 1, so it is 0 only on a
	 * launch where no value has been stored yet.
	 */
	private int isfirst;			//是否第一次启动
	
	/**
	 * The image currently shown. It must be mutable because inserttext writes pixels into it, so
	 * every decode passes through convertToMutable.
	 */
	private Bitmap bitmap = null;	//用于在图片上设置水印
	private ImageButton imageView;			//main图片
	private ImageButton cameraButton;		//拍照Button
	private ImageButton albumButton;		//相册Button
	private ImageButton recordButton;		//录音Button
	private MediaRecorder mediaRecorder;	//录音功能
	private MediaPlayer mMediaPlayer;		//播放声音
	
	/**
	 * Static because the static convertToMutable builds its temp file path from it.
	 */
	private static String sdpath;			//SD卡路径
	private String lujing,lujingluyin;		//保存图片和录音的路径
     
	private Calendar calendar;			//存放时间类，用于时间格式制定的图片存储名称
	
	/**
	 * Payload built by tgpto2: the marker, the length and then the raw recording bytes.
	 */
	private byte[] shuiyin3gp;        		//存放声音转换后的数组
	/**
	 * iv1check is 1 while a hidden clip is playing and 0 otherwise. shuiyinllength is the payload
	 * length in bytes; tgpto2 sets it as a side effect and processThread passes it to inserttext
	 * right after.
	 */
	private int iv1check,shuiyinllength;

	private ProgressDialog progressDialog;	//进度提示
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * dialog and views. The message codes follow processThread's outcomes: 0 means success, 1
	 * means the image is too small and 2 means the recording is too large.
	 */
	private Handler handler = new Handler() //处理线程功能
	{ 
        @Override 
        public void handleMessage(Message msg) 
        { 
        	switch(msg.what)
        	{ 
            case 0:

        	// The worker thread has finished writing into bitmap, so setting it again shows the
        	// embedded version.
        	progressDialog.dismiss();		
            imageView.setImageBitmap(bitmap);
            break; 

            case 1:
        	progressDialog.dismiss();		
        	Toast.makeText(getApplicationContext(), "你选的图片太小了哦~", Toast.LENGTH_LONG).show();
        	break; 

            case 2:
        	progressDialog.dismiss();		
        	Toast.makeText(getApplicationContext(), "你教的声音太大了啦~", Toast.LENGTH_LONG).show();
            break; 
        	}
        } 

    }; 
	
	
	private MenuInflater menuInflater;		//menu集成类，调用R.menu.file_menu
	/**
	 * Static so the two-second reset thread started in onKeyDown can clear it.
	 */
	private static Boolean isExit = false;	//isExit用来判断是否为退出键

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // Reading the old value before writing 1 is what makes isfirst 0 on the first run only.
        SharedPreferences pres = getSharedPreferences("count", MODE_WORLD_READABLE | MODE_WORLD_WRITEABLE); 
        SharedPreferences.Editor editor = pres.edit(); 
        isfirst = pres.getInt("isfirst",0); 
        editor.putInt("isfirst", 1); 
        editor.commit();
        
        
        // MainActivity is started on top, while this activity still finishes setting itself up
        // below it.
        if(isfirst==0)
        {
    		Intent intent = new Intent(this,MainActivity.class);
    		startActivity(intent);
        }
        
		setContentView(R.layout.main);
		
		menuInflater = new MenuInflater(this);
    
        cameraButton = (ImageButton) findViewById(R.id.button1);
        albumButton =(ImageButton) findViewById(R.id.button2);
        imageView = (ImageButton) findViewById(R.id.imageView1);
        recordButton = (ImageButton)findViewById(R.id.imageButton1);

		// sdpath must be set before convertToMutable runs on the sample image below, since that
		// static method builds its temp path from it.
		sdpath = getSDPath();	//首先会用到sdcard路径

        // Both folders are created if absent; mkdirs changes nothing when they already exist.
        File appFolder = new File(sdpath+"/TalkingPhoto/"); 
		appFolder.mkdirs(); 		//路径不存在则新建sdcard中的文件

		File imageFolder = new File(sdpath+"/TalkingPhoto/"+"myImage"); 
		imageFolder.mkdirs();			//生成生成图片的保存路径


        // The target density is set to the density the raw resource reports, so the decoder is not
        // asked to rescale between two different densities and the pixels, with any bits stored in
        // them, come through as stored. The help text says this starting image already carries a
        // clip.
        TypedValue value = new TypedValue(); 
        getResources().openRawResource(R.drawable.example, value); 
        BitmapFactory.Options opts   =   new   BitmapFactory.Options(); 
        opts.inTargetDensity   =   value.density; 
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.example,opts);
        // Decoded bitmaps are immutable; the mutable copy lets inserttext call setPixels later.
        bitmap=convertToMutable(bitmap);
        
        // The backgrounds are made partly see-through, at 150 and 190 out of 255.
        imageView.getBackground().setAlpha(150);
        cameraButton.getBackground().setAlpha(190);
        albumButton.getBackground().setAlpha(190);
        recordButton.getBackground().setAlpha(190);
        
		// Behaves by iv1check. At 0, a tap looks for the marker and plays the hidden clip; at 1, a
		// tap stops playback.
		imageView.setOnClickListener(new View.OnClickListener()	//图片的点击播放
		{
			public void onClick(View v) 			        
			{
				if(iv1check==0)
				{
				// checktype only inspects the first six pixels of row 0. bitmapto3gp then writes
				// temp.amr, which the player opens next.
				if(checktype().equals("3gp"))
				{
				bitmapto3gp();

				Toast.makeText(getApplicationContext(), "它会说话哦~听听看吧！再按一下停止~", Toast.LENGTH_LONG).show();

				mMediaPlayer=new MediaPlayer();		//播放声音
				
				try {
					mMediaPlayer.setDataSource(sdpath+"/TalkingPhoto/temp.amr");
		            mMediaPlayer.prepare();
					}catch(IllegalArgumentException e)
					{e.printStackTrace();}
					catch(IllegalStateException e)
					{e.printStackTrace();}
					catch(IOException e)
					{e.printStackTrace();}
					 					 
					mMediaPlayer.start(); 				 
					iv1check=1;
					// When playback ends on its own, the player is released and the extracted file
					// removed, and the state returns to 0 so the next tap plays again.
					mMediaPlayer.setOnCompletionListener(new OnCompletionListener()
					{
					public void onCompletion(MediaPlayer amp)
					{
						mMediaPlayer.release();
						Toast.makeText(getApplicationContext(), "嗯嗯，讲完鸟~", Toast.LENGTH_LONG).show();
						iv1check=0;
						File tempSound = new File(sdpath+"/TalkingPhoto/temp.amr");
						tempSound.delete();
					}
					});
				}
				else 
				{
				Toast.makeText(getApplicationContext(), "什么嘛~它什么都不会说！", Toast.LENGTH_LONG).show();
				}
				}
				else if(iv1check==1) {iv1check=0; mMediaPlayer.release(); File tempSound = new File(sdpath+"/TalkingPhoto/temp.amr"); tempSound.delete();}
			}
		});
		cameraButton.setOnClickListener(new View.OnClickListener() //拍照键
		{
			public void onClick(View v)
			{
				// The camera writes the full-size shot to temp.jpg; request code 1 routes the
				// result to the camera branch of onActivityResult.
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdpath +"/TalkingPhoto/temp.jpg")));
				startActivityForResult(intent, 1);
			}
		});

		albumButton.setOnClickListener(new View.OnClickListener() //相册图片键
		{
			public void onClick(View v)
			{
		        // Request code 4 routes the chosen image's URI to the album branch of
		        // onActivityResult.
		        Intent albumIntent=new Intent(Intent.ACTION_GET_CONTENT);
		        albumIntent.setType("image/*");
		        startActivityForResult(albumIntent, 4);
			}
		});

		// Hold to talk: pressing starts a fresh recorder, and lifting hands it to processThread,
		// which stops it.
		recordButton.setOnTouchListener(new View.OnTouchListener() //录音
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN: 	//按下时开始录音
				{

					lujingluyin=sdpath+"/TalkingPhoto/tempRecord.amr";	//生成声音的保存路径
					File file=new File(lujingluyin);			//创建声音录制

					mediaRecorder = new MediaRecorder();
					// MediaRecorder needs the source, then the output format, then the encoder and
					// the output file, all before prepare and start. The file it produces is later
					// copied byte for byte into the payload.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(file.getAbsolutePath());
					
					try {
						// The file is created empty first; the recorder writes into it once
						// started.
						file.createNewFile();
						mediaRecorder.prepare();
						} catch (IllegalStateException e)
						{e.printStackTrace();}
						  catch (IOException e)
						{e.printStackTrace();}
						mediaRecorder.start();

						recordButton.setImageResource(R.drawable.shuohua2);	//录音图片更换
						Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				        vibrator.vibrate(100); 

						break;
				}
				// No stop here: processThread stops and releases the recorder on its worker
				// thread.
				case MotionEvent.ACTION_UP: 	//松开时结束录音
				{
					recordButton.setImageResource(R.drawable.shuohua1);

					processThread();	//进度条

					break;
				}
			}
			// Returning false leaves the event to the button's own touch handling as well.
			return false;
		}

		});

	}

      /**
       * Both branches replace bitmap with a newly decoded image made mutable, recycling the old
       * one first. Results other than RESULT_OK leave the current image alone.
       */
      protected void onActivityResult(int requestCode,
                  int resultCode, Intent data) 
      {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) 
            {
                  if (requestCode == 1) 
                  {
                       ContentResolver cr = this.getContentResolver();
                       // The view is cleared before the recycle so it never draws a recycled
                       // bitmap.
                       imageView.setImageBitmap(null);
            	
                       if(bitmap!=null){
                    	   bitmap.recycle();
                           bitmap=null;
                           }
        
                       File file = new File(sdpath +"/TalkingPhoto/temp.jpg"); //将拍好的图片读入bitmap
                       
                       Options opts = new Options();

					   // A bounds-only pass reads the size without allocating pixels. If the
					   // longer side exceeds 2048, the full decode halves both sides: a 3264x2448
					   // shot decodes as 1632x1224, while a 2048x1536 one stays full size.
					   opts.inJustDecodeBounds =true;
					   BitmapFactory.decodeFile(sdpath +"/TalkingPhoto/temp.jpg",opts);
  
					   int bitmapwidth=opts.outWidth;
					   int bitmapheight=opts.outHeight;
					   int max=bitmapwidth;
					   if(max<bitmapheight)max=bitmapheight;
					   if(max>2048) opts.inSampleSize =2;
			
					   opts.inJustDecodeBounds =false;
					   
					   opts.inDither =false;

                    try 
                    {
                         bitmap = BitmapFactory.decodeStream(cr
                                     .openInputStream(Uri.fromFile(file)),null,opts);
                    } catch (FileNotFoundException e) 
                    {
                         e.printStackTrace();
                    }
                    
                    // The photo file is removed once decoded; only the embedded version is saved
                    // later, by processThread.
                    file.delete();		//删除图片，添加水印后再保存水印图片
                    bitmap=convertToMutable(bitmap);
                    imageView.setImageBitmap(bitmap);	//将相机拍照的图片显示在随图片上
                  }

                  if (requestCode == 4) 
                  {
                       // Column 1 of the first row of the query on the returned URI is taken as a
                       // file path and used only for the bounds pass. The full decode reads
                       // through the content resolver stream.
                       Uri uri = data.getData();
                       ContentResolver cr = this.getContentResolver();
                       Cursor cursor = cr.query(uri, null, null, null, null);
                       cursor.moveToFirst();

                       String imagePath = cursor.getString(1);

                       imageView.setImageBitmap(null);   
        
                       if(bitmap!=null){
                    	   bitmap.recycle();
                           bitmap=null;
                       }
        
					   Options opts = new Options();
        
					   opts.inJustDecodeBounds =true;
					   BitmapFactory.decodeFile(imagePath,opts);
  
					   int bitmapwidth=opts.outWidth;
					   int bitmapheight=opts.outHeight;
					   int max=bitmapwidth;
					   if(max<bitmapheight)max=bitmapheight;
					   if(max>2048) opts.inSampleSize =2;
			
					   opts.inJustDecodeBounds =false;
					   
					   opts.inDither =false;
				   try
				   { bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri),null,opts); } 
				   catch (FileNotFoundException e) 
				   { e.printStackTrace(); } 
				   bitmap=convertToMutable(bitmap);
				   imageView.setImageBitmap(bitmap);
                   }
        }
    }

    /**
     * Builds a year, month, day, hour, minute, second name from the current time. Fields below 10
     * get a leading zero, so a month of 3 becomes 03 and, with a four-digit year, every name has
     * 14 digits.
     */
    public String getTimetoString()
    {
		String s[]=new String[6];					//自定义文件的时间命名规则
		calendar = Calendar.getInstance();
		s[0]=Integer.toString(calendar.get(Calendar.YEAR));
		s[1]=Integer.toString(calendar.get(Calendar.MONTH)+1);
		s[2]=Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
		s[3]=Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
		s[4]=Integer.toString(calendar.get(Calendar.MINUTE));
		s[5]=Integer.toString(calendar.get(Calendar.SECOND));
		if(s[1].length()==1)s[1]="0"+s[1];
		if(s[2].length()==1)s[2]="0"+s[2];
		if(s[3].length()==1)s[3]="0"+s[3];
		if(s[4].length()==1)s[4]="0"+s[4];
		if(s[5].length()==1)s[5]="0"+s[5];
		return s[0]+s[1]+s[2]+s[3]+s[4]+s[5];
    }

    
    /**
     * Shows a modal progress dialog on the UI thread, then does the slow work on a new thread.
     * Results come back only as handler messages.
     */
    private void processThread() //线程处理的实现
	{		
		progressDialog = ProgressDialog.show(	TalkingphotoActivity.this, "处理中","处理中请稍后~图片大的话需要较长时间！");
		new Thread() 
		{ 
			public void run()
			{
					// The recorder is stopped and released before tgpto2 reads the file, so the
					// file length it reads is final.
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
					
					// tgpto2 also sets shuiyinllength, which the inserttext call below depends on.
					shuiyin3gp = tgpto2(lujingluyin);
		        	
		 	        File recordFile = new File(sdpath+"/TalkingPhoto/tempRecord.amr"); 
		 		    recordFile.delete();   
		            
		            // inserttext writes into the displayed bitmap from this worker thread; the
		            // view is only refreshed when message 0 arrives.
		            int result=inserttext(shuiyin3gp,shuiyinllength);

	                // Result 1 means the bits were written into bitmap. PNG is lossless, so the
	                // changed low bits survive saving, where a lossy format would alter them.
	                if(result==1)
	                {
						lujing=getTimetoString();				             
						lujing=sdpath+"/TalkingPhoto/myImage/"+lujing+".png";
						
						FileOutputStream out = null;
                        try
                        { out = new FileOutputStream(lujing);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							} 
						catch (FileNotFoundException e) 
						{ e.printStackTrace(); } 
						finally 
						{
							if(out!=null)
							{
							try
							{ out.flush();
							  out.close();	}
							catch (IOException e) 
							{
							e.printStackTrace();
							}
							}
						}
						// Sent after the file is written, so the shown bitmap and the saved PNG
						// match.
						handler.sendEmptyMessage(0);
						} 
						else if(result==2) handler.sendEmptyMessage(1);
						else if(result==3) handler.sendEmptyMessage(2);
						
		            // Asks the media scanner to index the saved PNG so gallery apps can list it.
		            fileScan(lujing); //更新文件位置
	    	  }
	    }.start();
	}
	

    /**
     * Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI asks the media scanner to add
     * that file to the media store.
     */
    public void fileScan(String fName) 	// 扫描file  
    {
	       Uri data = Uri.parse("file://"+ fName); 
	       sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data)); 
	} 

    
	/**
	 * Reads the whole file at lujing into a buffer eight bytes longer than the file. Bytes 0-3 get
	 * the fixed marker that checktype looks for, bytes 4-7 get the file length n with the most
	 * significant byte first, and the file itself starts at byte 8.
	 */
	public byte[] tgpto2(String lujing) 				//在录音数据前加上4字节标识和4字节数据长度
	{ 
		   int n;
		   
		   File file=new File(lujing);                
		   n=(int) file.length();

		   shuiyinllength=n+8;
		   byte[] bytes1= new byte[shuiyinllength];
		   
		   FileInputStream fin = null;
		   
		   try { fin = new FileInputStream(lujing); 	} 
		   catch (FileNotFoundException e) 	{ e.printStackTrace();}
		   
		   try	{ fin.read(bytes1,8,n); 				} 
		   catch (IOException e) 		{ e.printStackTrace(); }

		   bytes1[0]=76;bytes1[1]=121;bytes1[2]=104;bytes1[3]=108;	//前4字节为标识，后4字节存放数据大小
		   // Each test copies one bit of n into the matching bit of its byte; since the bytes
		   // start at zero, adding works as OR. For n = 1000 (0x3E8), bytes 4 to 7 become 0x00,
		   // 0x00, 0x03 and 0xE8.
		   if((0x80000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x80);
		   if((0x40000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x40);
		   if((0x20000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x20);
		   if((0x10000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x10);
		   if((0x8000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x08);
		   if((0x4000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x04);
		   if((0x2000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x02);
		   if((0x1000000&n)!=0)bytes1[4]=(byte) (bytes1[4]+0x01);
		   if((0x800000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x80);
		   if((0x400000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x40);
		   if((0x200000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x20);
		   if((0x100000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x10);
		   if((0x80000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x08);
		   if((0x40000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x04);
		   if((0x20000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x02);
		   if((0x10000&n)!=0)bytes1[5]=(byte) (bytes1[5]+0x01);
		   if((0x8000&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x80);
		   if((0x4000&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x40);
		   if((0x2000&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x20);
		   if((0x1000&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x10);
		   if((0x800&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x08);
		   if((0x400&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x04);
		   if((0x200&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x02);
		   if((0x100&n)!=0)bytes1[6]=(byte) (bytes1[6]+0x01);
		   if((0x80&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x80);
		   if((0x40&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x40);
		   if((0x20&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x20);
		   if((0x10&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x10);
		   if((0x8&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x08);
		   if((0x4&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x04);
		   if((0x2&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x02);
		   if((0x1&n)!=0)bytes1[7]=(byte) (bytes1[7]+0x01);
		   return bytes1;

	} 




	      /**
	       * Writes shuiyintlength bytes of shuiyin into bitmap, six bits per pixel, starting at
	       * pixel 0 of row 0. Returns 1 on success, 2 when the image has too few pixels, and 3
	       * when the rows touched would reach 768*1024 pixels. On 2 or 3 the bitmap is left
	       * untouched.
	       */
	      private int inserttext(byte[] shuiyin,int shuiyintlength)
                      {
	              
	                      int width=bitmap.getWidth();
	                      int height=bitmap.getHeight();
	                      
	                      int rown,argbn;
	                      int[] argb;
	              
	                      // The pixel count is the bit count divided by six, rounded up. A
	                      // 1008-byte payload is 8064 bits, exactly 1344 pixels, while 1009 bytes
	                      // is 8072 bits and 1346 pixels.
	                      argbn=shuiyintlength*8/6;							//存放数据所需要的空间（像素个数）
	                      if(shuiyintlength*8%6>0)
	                    	  argbn++;
	              
	                      // Work is done in whole rows; rown rounds up, and adds one more row when
	                      // argbn fills rows exactly. The copy takes rown rows, at most the height.
	                      rown=argbn/width+1;
	                      // Compared against every pixel of the image: with 1344 pixels needed, a
	                      // 30x40 image of 1200 pixels returns 2.
	                      if(argbn>width*height)
	                    	  return 2;										//检测图片是否够用，太小不足存放
	                      // Caps the size of the working array: at width 1024, any payload needing
	                      // 768 or more rows is refused with 3.
	                      if(width*rown>=768*1024)
	                    	  return 3;										//检测声音数据是否太大
	                      
	              
	                      argb=new int[width*rown];
	                      // Only the leading rows are read and later written back, so the rest of
	                      // the image is never copied.
	                      bitmap.getPixels(argb,0,width,0,0,width,Math.min(rown,height));
	              
	                      // Bit i of the payload is bit 7 - i%8 of byte i/8 and goes to pixel i/6.
	                      // The six slots in a pixel, in order, are the two lowest red bits (bit
	                      // 17, then 16), the lowest green bit (bit 8) and the three lowest blue
	                      // bits (bits 2, 1, 0). Six and eight line up again every 24 bits, which
	                      // is why the switch repeats after 24 cases. For example, i = 8 puts bit
	                      // 0x80 of byte 1 into pixel 1's green bit. Alpha is never touched.
	                      for(int i=0;i<shuiyintlength*8;i++)				//数据存到rgb中
	                      {
	                              switch(i%24)
	                              {
	                              case 0:
	                            	  if((shuiyin[i/8]&0x80)==0) argb[i/6]=argb[i/6]&0xfffdffff;
	                            		else argb[i/6]=argb[i/6]|0x00020000;break;
	                              case 1:
	                            	  if((shuiyin[i/8]&0x40)==0) argb[i/6]=argb[i/6]&0xfffeffff;
	                            		else argb[i/6]=argb[i/6]|0x00010000;break;
	                              case 2:
	                            	  if((shuiyin[i/8]&0x20)==0) argb[i/6]=argb[i/6]&0xfffffeff;
	                            		else argb[i/6]=argb[i/6]|0x00000100;break;
	                              case 3:
	                            	  if((shuiyin[i/8]&0x10)==0) argb[i/6]=argb[i/6]&0xfffffffb;
	                            		else argb[i/6]=argb[i/6]|0x00000004;break;
	                              case 4:
	                            	  if((shuiyin[i/8]&0x08)==0) argb[i/6]=argb[i/6]&0xfffffffd;
	                            		else argb[i/6]=argb[i/6]|0x00000002;break;
	                              case 5:
	                            	  if((shuiyin[i/8]&0x04)==0) argb[i/6]=argb[i/6]&0xfffffffe;
	                            		else argb[i/6]=argb[i/6]|0x00000001;break;
	              
	                              case 6:
	                            	  if((shuiyin[i/8]&0x02)==0) argb[i/6]=argb[i/6]&0xfffdffff;
	                            		else argb[i/6]=argb[i/6]|0x00020000;break;
	                              case 7:
	                            	  if((shuiyin[i/8]&0x01)==0) argb[i/6]=argb[i/6]&0xfffeffff;
	                            		else argb[i/6]=argb[i/6]|0x00010000;break;
	                              case 8:
	                            	  if((shuiyin[i/8]&0x80)==0) argb[i/6]=argb[i/6]&0xfffffeff;
	                            		else argb[i/6]=argb[i/6]|0x00000100;break;
	                              case 9:
	                            	  if((shuiyin[i/8]&0x40)==0) argb[i/6]=argb[i/6]&0xfffffffb;
	                            		else argb[i/6]=argb[i/6]|0x00000004;break;
	                              case 10:
	                            	  if((shuiyin[i/8]&0x20)==0) argb[i/6]=argb[i/6]&0xfffffffd;
	                            		else argb[i/6]=argb[i/6]|0x00000002;break;
	                              case 11:
	                            	  if((shuiyin[i/8]&0x10)==0) argb[i/6]=argb[i/6]&0xfffffffe;
	                            		else argb[i/6]=argb[i/6]|0x00000001;break;
	              
	                              case 12:
	                            	  if((shuiyin[i/8]&0x08)==0) argb[i/6]=argb[i/6]&0xfffdffff;
	                            		else argb[i/6]=argb[i/6]|0x00020000;break;
	                              case 13:
	                            	  if((shuiyin[i/8]&0x04)==0) argb[i/6]=argb[i/6]&0xfffeffff;
	                            		else argb[i/6]=argb[i/6]|0x00010000;break;
	                              case 14:
	                            	  if((shuiyin[i/8]&0x02)==0) argb[i/6]=argb[i/6]&0xfffffeff;
	                            		else argb[i/6]=argb[i/6]|0x00000100;break;
	                              case 15:
	                            	  if((shuiyin[i/8]&0x01)==0) argb[i/6]=argb[i/6]&0xfffffffb;
	                            		else argb[i/6]=argb[i/6]|0x00000004;break;
	                              case 16:
	                            	  if((shuiyin[i/8]&0x80)==0) argb[i/6]=argb[i/6]&0xfffffffd;
	                            		else argb[i/6]=argb[i/6]|0x00000002;break;
	                              case 17:
	                            	  if((shuiyin[i/8]&0x40)==0) argb[i/6]=argb[i/6]&0xfffffffe;
	                            		else argb[i/6]=argb[i/6]|0x00000001;break;
	              
	                              case 18:
	                            	  if((shuiyin[i/8]&0x20)==0) argb[i/6]=argb[i/6]&0xfffdffff;
	                            		else argb[i/6]=argb[i/6]|0x00020000;break;
	                              case 19:
	                            	  if((shuiyin[i/8]&0x10)==0) argb[i/6]=argb[i/6]&0xfffeffff;
	                            		else argb[i/6]=argb[i/6]|0x00010000;break;
	                              case 20:
	                            	  if((shuiyin[i/8]&0x08)==0) argb[i/6]=argb[i/6]&0xfffffeff;
	                            		else argb[i/6]=argb[i/6]|0x00000100;break;
	                              case 21:
	                            	  if((shuiyin[i/8]&0x04)==0) argb[i/6]=argb[i/6]&0xfffffffb;
	                            		else argb[i/6]=argb[i/6]|0x00000004;break;
	                              case 22:
	                            	  if((shuiyin[i/8]&0x02)==0) argb[i/6]=argb[i/6]&0xfffffffd;
	                            		else argb[i/6]=argb[i/6]|0x00000002;break;
	                              case 23:
	                            	  if((shuiyin[i/8]&0x01)==0) argb[i/6]=argb[i/6]&0xfffffffe;
	                            		else argb[i/6]=argb[i/6]|0x00000001;break;
	                              }
	                      }
	              
	                      bitmap.setPixels(argb, 0,width,0,0,width,Math.min(rown,height));
	
	             return 1;
	      }

	
	         /**
	          * Rebuilds the first 32 bits from pixels 0-5 of row 0 using inserttext's six-bit
	          * layout. Returns "3gp" only when those bits equal the marker tgpto2 puts in bytes
	          * 0-3, and "no" for any other image. The image must be at least six pixels wide,
	          * since getPixel is called for x up to 5.
	          */
	         public String checktype()
	      {
	                 int[] argb=new int[6];
	                 for(int i=0;i<6;i++)
	                 argb[i]=bitmap.getPixel(i,0);
	                 String marker="";
	        
	                 // Bits are appended most significant first, so the string reads the four
	                 // marker bytes left to right, eight characters each.
	                 for(int i=0;i<32;i++)
	                 {
	                         switch(i%6)
	                         {
	                         case 0:
	                                 if((argb[i/6]&0x00020000)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         case 1:
	                                 if((argb[i/6]&0x00010000)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         case 2:
	                                 if((argb[i/6]&0x00000100)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         case 3:
	                                 if((argb[i/6]&0x00000004)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         case 4:
	                                 if((argb[i/6]&0x00000002)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         case 5:
	                                 if((argb[i/6]&0x00000001)!=0)
	                                         marker=marker+"1";
	                                 else marker=marker+"0";
	                                 break;
	                         }
	                 }
	        
	                 if(marker.equals("01001100011110010110100001101100"))		//检查开头的4字节标识
	                 	return "3gp";
	                 else return "no";
	         }
	

	      /**
	       * Reads the length from payload bits 32-63, checks that it fits the image, then extracts
	       * that many bytes starting at bit 64 and writes them to temp.amr for the click handler
	       * to play. If the length is negative or larger than the image could hold, it returns
	       * without writing the file.
	       */
	      public void bitmapto3gp()
	      {
	              int width=bitmap.getWidth();
	              // Twelve pixels hold 72 bits, enough for the 64 header bits, so the image must
	              // be at least twelve pixels wide.
	              int[] header=new int[12];
	              for(int i=0;i<12;i++)
	              header[i]=bitmap.getPixel(i,0);
	
	              int maxn=0;
	              // An unsigned right shift of 0x80000000 by i-32 gives each length bit its
	              // weight: bit 32 is worth 2^31 and bit 63 is worth 1. This matches tgpto2's
	              // most-significant-first order.
	              int bits31=Integer.MIN_VALUE;
	              int i,j;
	              
	              for(i=32;i<64;i++)	//记录数据大小，4字节
	              {    	   
	                      switch(i%6)
	                   {
	                   case 0:
	                           if( (header[i/6]&0x00020000)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   case 1:
	                           if((header[i/6]&0x00010000)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   case 2:
	                           if((header[i/6]&0x00000100)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   case 3:
	                           if((header[i/6]&0x00000004)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   case 4:
	                           if((header[i/6]&0x00000002)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   case 5:
	                           if((header[i/6]&0x00000001)!=0)
	                        	   maxn=maxn+(bits31>>>(i-32));
	                           break;
	                   }
	              }
	              
	              // Computed in long so large lengths cannot wrap. A 100x100 image holds 60000
	              // bits, so any length above (60000-64)/8 = 7492 bytes is rejected.
	              if(maxn<0 || (long)maxn*8+64>(long)width*bitmap.getHeight()*6)
	            	  return;
	              
	              // intn rounds the pixel count up and maxkong adds a spare row, mirroring
	              // inserttext's sizing; only min(maxkong, height) rows are read.
	              int intn=(maxn*8+64)/6+1;				//保证能存下这些数据
	              int maxkong=intn/width+1;
	
	              int[] argb=new int[width*maxkong];	//从图片取出
	              bitmap.getPixels(argb,0,width,0,0,width,Math.min(maxkong,bitmap.getHeight()));
	              byte[] bytes=new byte[maxn];
	              j=0;
	              // j counts payload bits from 0 while i keeps the absolute bit position. Because
	              // 64 is a multiple of 8, i%8 equals j%8 and the byte masks line up. At i = 64,
	              // case 16 applies: pixel 10's blue bit 1 becomes bit 0x80 of byte 0.
	              for(i=64;i<(maxn*8)+64;i++)			//从rgb中取出数据
	              {
	                      switch(i%24)
	                      {
	                      case 0:
	                    	  if((argb[i/6]&0x00020000)==0) bytes[j/8]=(byte) (bytes[j/8]&0x7f);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x80);break;
	                      case 1:
	                    	  if((argb[i/6]&0x00010000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xbf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x40);break;
	                      case 2:
	                    	  if((argb[i/6]&0x00000100)==0) bytes[j/8]=(byte) (bytes[j/8]&0xdf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x20);break;
	                      case 3:
	                    	  if((argb[i/6]&0x00000004)==0) bytes[j/8]=(byte) (bytes[j/8]&0xef);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x10);break;
	                      case 4:
	                    	  if((argb[i/6]&0x00000002)==0) bytes[j/8]=(byte) (bytes[j/8]&0xf7);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x08);break;
	                      case 5:
	                    	  if((argb[i/6]&0x00000001)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfb);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x04);break;
	
	                      case 6:
	                    	  if((argb[i/6]&0x00020000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfd);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x02);break;
	                      case 7:
	                    	  if((argb[i/6]&0x00010000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfe);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x01);break;
	                      case 8:
	                    	  if((argb[i/6]&0x00000100)==0) bytes[j/8]=(byte) (bytes[j/8]&0x7f);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x80);break;
	                      case 9:
	                    	  if((argb[i/6]&0x00000004)==0) bytes[j/8]=(byte) (bytes[j/8]&0xbf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x40);break;
	                      case 10:
	                    	  if((argb[i/6]&0x00000002)==0) bytes[j/8]=(byte) (bytes[j/8]&0xdf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x20);break;
	                      case 11:
	                    	  if((argb[i/6]&0x00000001)==0) bytes[j/8]=(byte) (bytes[j/8]&0xef);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x10);break;
	
	                      case 12:
	                    	  if((argb[i/6]&0x00020000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xf7);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x08);break;
	                      case 13:
	                    	  if((argb[i/6]&0x00010000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfb);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x04);break;
	                      case 14:
	                    	  if((argb[i/6]&0x00000100)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfd);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x02);break;
	                      case 15:
	                    	  if((argb[i/6]&0x00000004)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfe);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x01);break;
	
	                      case 16:
	                    	  if((argb[i/6]&0x00000002)==0) bytes[j/8]=(byte) (bytes[j/8]&0x7f);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x80);break;
	                      case 17:
	                    	  if((argb[i/6]&0x00000001)==0) bytes[j/8]=(byte) (bytes[j/8]&0xbf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x40);break;
	
	                      case 18:
	                    	  if((argb[i/6]&0x00020000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xdf);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x20);break;
	                      case 19:
	                    	  if((argb[i/6]&0x00010000)==0) bytes[j/8]=(byte) (bytes[j/8]&0xef);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x10);break;
	                      case 20:
	                    	  if((argb[i/6]&0x00000100)==0) bytes[j/8]=(byte) (bytes[j/8]&0xf7);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x08);break;
	                      case 21:
	                    	  if((argb[i/6]&0x00000004)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfb);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x04);break;
	                      case 22:
	                    	  if((argb[i/6]&0x00000002)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfd);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x02);break;
	                      case 23:
	                    	  if((argb[i/6]&0x00000001)==0) bytes[j/8]=(byte) (bytes[j/8]&0xfe);
	                    		else bytes[j/8]=(byte) (bytes[j/8]|0x01);break;
	                      }
	                      j=j+1;
	              }

	              FileOutputStream out = null;
	      		   
	      		  // Overwrites temp.amr on each call; the click handler deletes it after playback
	      		  // ends or is stopped.
	      		  try { out = new FileOutputStream(sdpath+"/TalkingPhoto/temp.amr"); 	} 
	      		  catch (FileNotFoundException e) 	{ e.printStackTrace();}
	      		   
	      		  try	{ out.write(bytes); 				} 
	      		  catch (IOException e) 		{ e.printStackTrace(); }			
	      }
	      

	      /**
	       * Returns a mutable copy of imgIn with the same size and config. The pixels pass through
	       * a memory-mapped temp file, so they are held on disk while the original is recycled and
	       * the copy is allocated. The caller must not use its old reference after the call.
	       */
	      public static Bitmap convertToMutable(Bitmap imgIn)
	      {
	           try 
	           {

	               // temp.tmp is deleted at the end, so it exists only during this call.
	               File file = new File(sdpath+"/TalkingPhoto/temp.tmp");
	
	               RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
	
	               int width = imgIn.getWidth();
	               int height = imgIn.getHeight();
	               Config type = imgIn.getConfig();
	       
	               FileChannel channel = randomAccessFile.getChannel();
	               // The map size is bytes per row times the number of rows, exactly what
	               // copyPixelsToBuffer writes.
	               MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height); 
	       
	               imgIn.copyPixelsToBuffer(map);
	
	               // Recycling before allocating means the old and new pixel arrays need not both
	               // be in memory at once.
	               imgIn.recycle();
	               System.gc(); 
	       
	               imgIn = Bitmap.createBitmap(width, height, type);
	               // copyPixelsToBuffer advanced the buffer position; rewinding to 0 lets the copy
	               // read from the start.
	               map.position(0);
	               imgIn.copyPixelsFromBuffer(map);

	               channel.close();
	               randomAccessFile.close();

	               file.delete();
	
	           } 
	           catch (FileNotFoundException e) 
	           { e.printStackTrace();}
			   catch (IOException e) 
			   { e.printStackTrace();}
			   return imgIn;

	      }
		
	      /**
	       * Returns the external storage root as a string when the state is MEDIA_MOUNTED; every
	       * path in the class is built under it.
	       */
	      public String getSDPath()
	      {
	               File sdDir = null;
	               boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);      //判断sd卡是否存在
	               if(sdCardExist)   
	               {                             
	                       sdDir = Environment.getExternalStorageDirectory();//获取跟目录
	               }
	               return sdDir.toString();
	      }
   
	      // 创建Menu菜单   
	      public boolean onCreateOptionsMenu(Menu menu)
	      {
	    	  // Uses the MenuInflater created in onCreate; returning true lets the menu show.
	    	  menuInflater.inflate(R.menu.file_menu, menu);
	    	  return true;
	      }
	        
	      //处理各个item点击事件   
	      public boolean onOptionsItemSelected(MenuItem item)
	      {  
	          // Help and info show a message with only an OK button, while exit asks for
	          // confirmation first.
	          switch(item.getItemId())
	          {
		          case R.id.help:
		        	  aboutAlert("本应用可以实现将声音嵌入图片中，只需拥有图像就能解码得到声音。\n" +
		          				"1、嵌入声音；首先从拍照或者相册中选择一张照片；然后按住“"+"按住 说话"+"”键，对着MIC录音，完成后松开按键即可完成。\n" +
		        		  		"2、单击图片即可听到它包含的声音，再按下则停止播放，如果没有声音会有提示。\n" +
		        	  	   		"3、如果嵌入声音的图片过大，会造成处理时间较长，请耐心等待。\n" +
		        	  	   		"4、制作好的图片存放在/sdcard/TalkingPhoto/myImage文件夹中。\n" +
		        	  	   		"5、已在开始时显示的图片中嵌入了一段声音，可以直接单击图片收听。\n"+
		        	  	   		"新版本中优化了按键，支持更多机型。如果喜欢请多多向朋友推荐。");
		        	  break;
		          case R.id.info:
		        	  aboutAlert("本应用为个人兴趣制作，如果有疑问或者意见欢迎发送邮件至feedback@mail.example。");
	              break; 
	          case R.id.exit: 
	              exitAlert("你希望退出吗？");
	              break;
	          }

	         return true;
	      }  
	      
	      /**
	       * A confirmation dialog that can't be dismissed by back: OK finishes the activity, and
	       * Cancel only closes the dialog.
	       */
	      private void exitAlert(String msg)
	      {
	    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	        builder.setMessage(msg)
	    	                .setCancelable(false)
	    	                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id)
	    	                        {TalkingphotoActivity.this.finish();}
	    	                })
	    	                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id)
	    	                                {}
	    	                        });
	    	        AlertDialog alert = builder.create();
	    	        alert.show();
	      }
	      
	      /**
	       * A message dialog that can't be dismissed by back, with an OK button that only closes
	       * it.
	       */
	      private void aboutAlert(String msg)
	      {
	    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	        builder.setMessage(msg)
	    	                .setCancelable(false)
	    	                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
	    	                                int id) {}
	    	                        });
	    	        AlertDialog alert = builder.create();
	    	        alert.show();
	      }
   
	      /**
	       * The first back press shows a hint and arms isExit for two seconds. A second press
	       * within that window finishes the activity and ends the process with System.exit.
	       */
	      @Override
	      public boolean onKeyDown(int keyCode, KeyEvent event) 
	      {
	    	  if(keyCode == KeyEvent.KEYCODE_BACK)
	    	  {

	    		  if(!isExit)
	    	        {
	    		            isExit = true;
	    	                Toast.makeText(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
	    	                // Sleeps two seconds off the UI thread, then disarms isExit.
	    	                new Thread()
	    	                {
	    	                        public void run()
	    	                        {
	    	                                try { Thread.sleep(2000); }
	    	                                catch (InterruptedException e) { e.printStackTrace(); }
	    	                                isExit = false;
	    	                        }
	    	                }.start();
	    	        }
	    	        else
	    	        {
	    	                finish();
	    	                System.exit(0);
	    	        }
	    	  } 

	    	  return false;
	      }
   
	      @Override
	      protected void onPause() 
	      {
	    	  // mMediaPlayer is null until a clip is first played, and the broad catch absorbs the
	    	  // exception release then throws.
	    	  try {
	    		  mMediaPlayer.release();
	    	  }
	    	  catch (Exception e){e.printStackTrace();}
	    	  super.onPause();
	      }
	      
}
