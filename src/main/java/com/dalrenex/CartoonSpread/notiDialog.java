/*
 * Shows a notification message from the "msg" extra with two buttons. See starts AbstractMain in a
 * new task, passing a bundle that marks it as a notification, sets type "0" and opt1 "1", and
 * carries the toon id received as "opt2". Both buttons then finish this dialog.
 */
package com.dalrenex.CartoonSpread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class notiDialog extends Activity implements View.OnClickListener{
	
	private TextView txtMsg;
	private Button btnSee;
	private Button btnClose;
	
	private String usermsg;
	private String type;  
	private String msg;
	private String opt1;
	private String toon_id;
	private String opt3 = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noti_dialog);
                       
        Bundle extras = getIntent().getExtras();
        type = extras.getString("type");
        msg = extras.getString("msg");
        usermsg = extras.getString("usermsg");
        opt1 = extras.getString("opt1");
        // The "opt2" extra holds the toon id, which See sends back out under the same key.
        toon_id = extras.getString("opt2");
        opt3 = extras.getString("opt3");
        
        txtMsg = (TextView)findViewById(R.id.txtMsg);
        txtMsg.setText(msg);
        btnSee = (Button)findViewById(R.id.btnSee);
        btnClose = (Button)findViewById(R.id.btnClose);
                
        btnSee.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference against the two fields set in onCreate.
		if(v == btnSee){
			   Intent i = new Intent(this, AbstractMain.class);
			   // FLAG_ACTIVITY_NEW_TASK starts the main screen in a new task.
			   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   Bundle b = new Bundle();
			   b.putBoolean("isNoti",true);
			   b.putString("msg","");
			   b.putString("usermsg","");
			   b.putString("type","0");
			   b.putString("opt1","1");
			   b.putString("opt2",toon_id);
			   b.putString("opt3","");
			   i.putExtras(b);
			   
			   startActivity(i);
			   // finish the current activity
			   notiDialog.this.finish();
		}
		
		if(v == btnClose){
			// finish the current activity
			notiDialog.this.finish();
		}
	}
}
