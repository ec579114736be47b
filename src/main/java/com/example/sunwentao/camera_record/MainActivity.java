/*
 * Runs a photo-collection screen that walks a speaker through a fixed grid of light × hand ×
 * distance tags, captures one camera photo per tag, and records progress on disk. inittagmap loads
 * or creates taglist.txt (one comma row per tag, last field "0"/"1" for taken) into selecttagmap
 * and picks the first untaken row as currectnum. The take button writes uid.txt, checks the camera
 * permission and launches the system camera into a temp file. On a successful capture savePicture
 * renames the file into the speaker folder and rewrites taglist.txt. mHandlerDialog then advances
 * currectnum and the spinners to the next untaken tag.
 */
package com.example.sunwentao.camera_record;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Each of these two codes is compared only inside its own handler, so both being 0 does not
     * clash.
     */
    private static int MSG_DISMISS_SAVEDIALOG = 0;
    private static int MSG_DISMISS_DIALOG = 0;
    private ProgressDialog mProgressSaveDialog;
    /**
     * Used to remove zero-length taglist.txt and uid.txt files before they are checked for
     * existence.
     */
    private DeleteFiles deleteFiles = new DeleteFiles();
    private EditText ageditext;
    private EditText grendtext;
    private EditText backext;
    private Spinner lightsp;
    private Spinner handtsp;
    private Spinner distancesp;
    private Spinner angle1sp;
    private Spinner angle2sp;
    private Spinner angle3sp;
    private TextView currnumtv;
    private String[] light = new String[]{
            "front","rear"
    };
    private String[] hand = new String[]{
            "left","right"
    };
    private String[] distance = new String[]{
            "left","right","front","rear","up","down","vertical"
    };
    private String[] angle1 = new String[]{
            "indoor","outdoor"
    };
    private String[] angle2 = new String[]{

            "backlighting","frontlighting"
    };
    private String[] angle3 = new String[]{
            "open","close"
    };

    /**
     * Written into uid.txt; inittagmap finally sets it to Build.BRAND + Build.MODEL, so it is
     * never empty when takePicture runs.
     */
    private String phoneVersion = "";


    /**
     * Key in selecttagmap of the first untaken tag, or selecttagmap.size() once every tag is
     * taken.
     */
    private int currectnum = 0;

    private Button mBtntake;
    private Button mBtncheckok;

    /**
     * Key is the row index in taglist.txt; value is {light index, hand index, distance index, "0"
     * or "1" for taken}, all as strings.
     */
    private Map<Integer,String[]> selecttagmap = new HashMap<>();

    /**
     * Angle positions are not stored per tag, so the last user choice is kept here and reapplied
     * by setspinner after each shot.
     */
    private int angle1spcurrectnum = 0;
    private int angle2spcurrectnum = 0;
    private int angle3spcurrectnum = 0;


    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(MSG_DISMISS_DIALOG == msg.what){

                // Dismisses the "configuring camera" dialog shown in onCreate and onResume one
                // second after it appears.
                mProgressDialog.dismiss();
            }
        }
    };

    private Handler mHandlerDialog = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(MSG_DISMISS_SAVEDIALOG == msg.what){

                errorlog.writelog("currtagsavefinish");

                currectnum = 0;
                boolean found = false;
                // Scans keys in row order and stops at the first row still marked "0". For
                // example, with rows 0 and 1 taken, currectnum becomes 2.
                for (int i = 0;i<selecttagmap.size();i++){
                    String[] one = selecttagmap.get(i);
                    if(one[3].equals("0")){
                        found = true;
                        currectnum = i;
                        break;
                    }
                    currectnum = i;

                }
                if(!found){
                    // Every tag is taken, so currectnum points one past the last key.
                    currectnum = selecttagmap.size();
                }


                currnumtv.setText("张数："+currectnum);
                // Guarded because currectnum equals size() when all tags are taken, and setspinner
                // would then get null from the map.
                if(selecttagmap.containsKey(currectnum))
                setspinner();
                errorlog.writelog("takephotonextpic:");

                // Re-enables the take button only when the save dialog is actually showing.
                if(mProgressSaveDialog!=null&&mProgressSaveDialog.isShowing()){
                    mProgressSaveDialog.dismiss();
                    mBtntake.setEnabled(true);
                }

            }
        }
    };


    /**
     * Must run after IMGDIR and backext are set, because it reads files under IMGDIR and writes
     * into the back text field.
     */
    private void inittagmap(){

        File taglist = new File(StaticConfig.IMGDIR+ "taglist.txt");
        // An empty taglist.txt is deleted, so the exists() test below falls through to
        // regenerating the full grid.
        if(taglist.length() == 0){
            deleteFiles.DeleteFolder(StaticConfig.IMGDIR+ "taglist.txt");
        }
        if(taglist.exists()){
            Log.d("inittagmap: ", "havefile");
            errorlog.writelog("inittagmap: havefile");

            try {
                BufferedReader br = new BufferedReader(new FileReader(StaticConfig.IMGDIR+ "taglist.txt"));
                String line = "";
                int x = 0;
                boolean found = false;
                while ((line=br.readLine())!=null){

                    String[] tmplinearr = line.trim().split(",");
                    // Only the first "0" row sets currectnum. If every row is "1", currectnum
                    // keeps its previous value.
                    if(Integer.parseInt(tmplinearr[3])==0&&!found){
                        currectnum = x;
                        found = true;
                    }
                    // Keys follow file line order, which matches the order in which savePicture
                    // and the grid generator write rows.
                    selecttagmap.put(x,tmplinearr);
                    x++;
                }
                br.close();


            } catch (IOException e) {
                System.out.println("IOException-----" + e);
                errorlog.writelog("IOException-----" + e);

            }

        }else{
            Log.d("inittagmap: ", "nonefile");

            errorlog.writelog("inittagmap: nonefile");

            //0：前置	1：后置
            //0：左	1：右
            //0：左	1：右	2：前	3：后	4：上	5：下	6：垂直

            try {
                FileWriter writer = new FileWriter(StaticConfig.IMGDIR+ "taglist.txt",false);
                int x = 0;
                for(int i =0;i<light.length;i++){
                    for (int j =0 ;j<hand.length;j++){
                        for (int k=0;k<distance.length;k++){
                            // Creates 2 × 2 × 7 = 28 rows with distance varying fastest, so row
                            // key = i*14 + j*7 + k; for example, rear/left/up is 1*14 + 0*7 + 4 =
                            // 18.
                            writer.write(i+","+j+","+k+",0"+"\r\n");

                                String[] tmp = new String[]{String.valueOf(i),String.valueOf(j),String.valueOf(k),"0"};
                            selecttagmap.put(x,tmp);
                            x++;

                        }
                    }
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File uidfile = new File(StaticConfig.IMGDIR+ "uid.txt");
        if(uidfile.length() == 0){
            deleteFiles.DeleteFolder(StaticConfig.IMGDIR+ "uid.txt");
        }

        if(uidfile.exists()){
            try {
                BufferedReader br = new BufferedReader(new FileReader(StaticConfig.IMGDIR+ "uid.txt"));
                String line = "";
                while ((line=br.readLine())!=null){
                    // uid.txt has tab-separated fields (uid, back text, phoneVersion), the layout
                    // written by takePicture. For each line, field 1 goes to the back text field
                    // and field 2 to phoneVersion.
                    String[] tmplinearr = line.trim().split("\t");
                    backext.setText(tmplinearr[1]);
                    phoneVersion = tmplinearr[2];
                }
                br.close();


            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs unconditionally, so phoneVersion ends up as the device brand and model, not the
        // value read from uid.txt.
        phoneVersion = Build.BRAND + Build.MODEL;


    }

    /**
     * Light, hand and distance come from the current tag row, which must exist in selecttagmap;
     * the three angle spinners get their last remembered positions.
     */
    private void setspinner(){
        lightsp.setSelection(Integer.parseInt(selecttagmap.get(currectnum)[0]));
        handtsp.setSelection(Integer.parseInt(selecttagmap.get(currectnum)[1]));
        distancesp.setSelection(Integer.parseInt(selecttagmap.get(currectnum)[2]));
        angle1sp.setSelection(angle1spcurrectnum);
        angle2sp.setSelection(angle2spcurrectnum);
        angle3sp.setSelection(angle3spcurrectnum);
    }

    /**
     * Returns true either when the directory already exists or after calling mkdirs; the result of
     * mkdirs is not checked.
     */
    public static boolean tryCreateDir(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        if (file.exists() && file.isDirectory()) {
            return false;
        }
        file.mkdirs();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this activity; the temp photo's path comes back with it.
        if(savedInstanceState != null){
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_main);

        // IMGDIR is a per-speaker subfolder (DIR/img/<speakeruid>/), so each speaker has separate
        // tag progress and photos.
        StaticConfig.DIR = this.getExternalFilesDir(StaticConfig.ProjectDIR).toString() + File.separator;
        tryCreateDir(StaticConfig.DIR);
        StaticConfig.IMGDIR = StaticConfig.DIR + StaticConfig.IMGDIRNAME + File.separator+StaticConfig.speakeruid+File.separator;
        tryCreateDir(StaticConfig.IMGDIR);
        Log.e(TAG, "onCreate: "+StaticConfig.DIR);

        mBtntake = findViewById(R.id.btntakephoto);
        mBtncheckok = findViewById(R.id.checkok);

        ageditext = findViewById(R.id.agedit);
        grendtext = findViewById(R.id.grenddit);
        backext = findViewById(R.id.backdit);

        lightsp = findViewById(R.id.light);
        distancesp = findViewById(R.id.distance);
        handtsp = findViewById(R.id.hand);

        angle1sp = findViewById(R.id.angle1);
        angle2sp = findViewById(R.id.angle2);
        angle3sp = findViewById(R.id.angle3);

        currnumtv = findViewById(R.id.currnumtv);


        inittagmap();

        // Age is the current year minus the text before the first "-" of the birthday. A value
        // starting with "1990-" shows 36 in 2026; a non-numeric prefix throws.
        ageditext.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)-Integer.parseInt(StaticConfig.birthdayedittext.split("-")[0])));
        // Gender "1" maps to the first label; savePicture turns that same label into "m" in the
        // file name.
        grendtext.setText(StaticConfig.genderedittext.equals("1")?"男":"女");

        currnumtv.setText("张数："+currectnum);


        lightsp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
        distancesp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
        handtsp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
        angle1sp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
        angle2sp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
        angle3sp.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

        setspinner();


        mProgressDialog = new ProgressDialog(MainActivity.this);
        mProgressDialog.setMessage("正在配置相机，请稍后");

        mBtntake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taking a photo requires non-empty age, gender and back fields after trimming;
                // otherwise an alert asks the user to complete them.
                if((ageditext.getText().toString().trim() != null  && !ageditext.getText().toString().trim().equals("")) && (grendtext.getText().toString().trim() != null  && !grendtext.getText().toString().trim().equals(""))&& (backext.getText().toString().trim() != null  && !backext.getText().toString().trim().equals(""))){

                    takePicture();

                }else{

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(StaticConfig.AttentionAlertStr);
                    builder.setMessage("请写全信息后拍摄");
                    builder.setCancelable(false);
                    builder.setPositiveButton(StaticConfig.PositiveButtonStr, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {


                        }
                    });

                    builder.create().show();

                }

            }
        });

        mProgressDialog.show();
        // The dialog is shown again in onResume, so it also appears each time the camera app
        // returns.
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG,1000);

        mBtncheckok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorlog.writelog("mBtncheckok");

                String msg = "";
                for (int i=0;i<selecttagmap.size();i++){
                    String[] tmp = selecttagmap.get(i);
                    // Builds one line per tag, such as front_left_left followed by a taken or
                    // not-taken label, using the same index arrays as the file names.
                    msg+= (light[Integer.parseInt(tmp[0])]+"_"+hand[Integer.parseInt(tmp[1])]+"_"+distance[Integer.parseInt(tmp[2])]+"_"+(tmp[3].equals("1")?"完成":"未拍摄")+"\n");

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(StaticConfig.AttentionAlertStr);
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setPositiveButton(StaticConfig.PositiveButtonStr, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                });

                builder.create().show();

            }
        });



    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        errorlog.writelog("onPause:");

    }

    @Override
    protected void onResume() {
        super.onResume();
        errorlog.writelog("onResume:");
        mProgressDialog.show();
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG,1000);
    }

    //spinner
    private class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only the angle spinners are tracked; light, hand and distance positions are read
            // directly from their spinners in savePicture.
            switch (parent.getId()){
                case R.id.angle1:
                    angle1spcurrectnum = position;
                    break;
                case R.id.angle2:
                    angle2spcurrectnum = position;
                    break;
                case R.id.angle3:
                    angle3spcurrectnum = position;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d("onNothingSelected", "==============3");

            errorlog.writelog("onNothingSelected==============3");
        }
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "tempImage";
        // The temp file goes into DIR rather than IMGDIR; savePicture later moves it into IMGDIR
        // under its final name.
        File storageDir = new File(StaticConfig.DIR);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the photo can be renamed after capture
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

     public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no activity can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "无法创建照片文件", Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null) {//当photoFile存在的情况下
                // The FileProvider URI lets the camera app write the full-size image into the temp
                // file; the authority is the package name plus ".fileprovider".
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);//相机启动
                //这段代码表示通过启动一个意图来打开相应的Activity，当调用startActivityForResult方法时，
        // 当前Activity不仅会打开相机这个Activity，还会期望从相机返回后带回返回的数据
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed captures skip saving, and the temp file stays in DIR.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            savePicture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // REQUEST_TAKE_PHOTO also serves as the permission request code, so a grant here continues
        // straight into openCamera.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "You denied the peimission", Toast.LENGTH_SHORT).show();
            }
        }
    }




    public void takePicture() {

        File uidfile = new File(StaticConfig.IMGDIR+ "uid.txt");
        if(uidfile.length() == 0){
            deleteFiles.DeleteFolder(StaticConfig.IMGDIR+ "uid.txt");
        }
        // uid.txt is written only once per speaker folder, so later edits to the back field are
        // not saved.
        if(!uidfile.exists()){
        try {
            FileWriter writer = new FileWriter(StaticConfig.IMGDIR+ "uid.txt",false);
            writer.write(StaticConfig.speakeruid +"\t"+backext.getText().toString().trim() +"\t"+phoneVersion+"\r\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

        // Runtime camera permission is checked only on Android N and above; older versions open
        // the camera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_TAKE_PHOTO);
            }else{
                openCamera();
            }
        }else {
            openCamera();
        }

    }



    private void savePicture() {
        try{

            // The file name joins uid, m/f, the three angle names, age, light, hand and distance.
            // For example, uid u1, male, indoor/backlighting/open, age 30, front/left/left gives
            // u1_m_indoor_backlighting_open_30_front_left_left.jpg.
            String filejpgname = StaticConfig.speakeruid +"_"
                    +(grendtext.getText().toString().trim().equals("男")?"m":"f")+"_"
                    +angle1[angle1sp.getSelectedItemPosition()]+"_"
                    + angle2[angle2sp.getSelectedItemPosition()]+"_"
                    +angle3[angle3sp.getSelectedItemPosition()]
                    +"_"+ageditext.getText().toString().trim()+"_"
                    +light[lightsp.getSelectedItemPosition()]+"_"
                    +hand[handtsp.getSelectedItemPosition()]+"_"
                    +distance[distancesp.getSelectedItemPosition()]
                    +".jpg";

            mProgressSaveDialog = new ProgressDialog(MainActivity.this);
            mProgressSaveDialog.setCanceledOnTouchOutside(false);
            mProgressSaveDialog.setMessage("正在保存");
            mProgressSaveDialog.show();
            File imgdir = new File(StaticConfig.IMGDIR);
            if(!imgdir.exists()||!imgdir.isDirectory()){
                imgdir.mkdirs();
            }
        File tempImage = new File(currentPhotoPath);
        File newImage = new File(StaticConfig.IMGDIR + filejpgname);
        // The photo counts as taken only if the rename succeeds; on failure the tag map and
        // taglist.txt are left unchanged.
        if (tempImage.renameTo(newImage)) {


            try {
                FileWriter writer = new FileWriter(StaticConfig.IMGDIR+ "taglist.txt", false);
                // Indices are joined without separators; each index is a single digit (at most 6),
                // so the three-character key is unambiguous.
                String curline = String.valueOf(lightsp.getSelectedItemPosition())+String.valueOf(handtsp.getSelectedItemPosition())+String.valueOf(distancesp.getSelectedItemPosition());

                // Rewrites the whole taglist.txt in row order, marking the row that matches the
                // current spinners as "1" and copying the rest unchanged.
                for(int i = 0;i<selecttagmap.size();i++){
                        String[] tmp = selecttagmap.get(i);
                        String linestr = tmp[0] + tmp[1] + tmp[2];
                        if(linestr.equals(curline)){
                            String[] tmp2 = new String[]{tmp[0],tmp[1],tmp[2],"1"};
                            selecttagmap.put(i,tmp2);
                            writer.write(tmp[0] + "," + tmp[1] + "," + tmp[2] + ",1"+"\r\n");
                        }else{

                            writer.write(tmp[0] + "," + tmp[1] + "," + tmp[2] + "," + tmp[3]+"\r\n");
                        }
                }

                writer.close();
    Toast.makeText(this, filejpgname+"拍照成功", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();

        }


        // Runs whether or not the rename succeeded; after 100 ms the handler advances to the next
        // untaken tag and dismisses the save dialog.
        mHandlerDialog.sendEmptyMessageDelayed(MSG_DISMISS_SAVEDIALOG,100);


    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set by createImageFile and saved in onSaveInstanceState, so savePicture can find the temp
     * file even if the activity was recreated.
     */
    String currentPhotoPath;
}
