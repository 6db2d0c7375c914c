/*
 * Handles score upload, the score list and update-code download, using HTTP and record stores.
 * GoInput and GoDownRes put forms on the display. commandAction validates the input and reports to
 * the game through numeric codes passed to PPTang.showKernel. GoUpload, GoDown and GoList each set
 * the shared URL and call runHTTP, which fetches it on a background thread. GetResult and
 * GetDNResult poll CheckDone and do nothing until that thread sets Enable. All state is static and
 * shared between the UI thread and the HTTP thread. The user's name and phone number persist as
 * records 1 and 2 of the "userInfo" store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class NetScore implements CommandListener
{

	private static int strLength = 0;
	private static StringBuffer recStr;
	private static long score;
	private static RecordStore rs = null;
	private static String rmsName, rmsNumber;
	private static Alert nameAlert, numberAlert;
	private static String sendStr, nameStr, numberStr,scoreStr;
	private static TextField nameTF;
	private static TextField numberTF;
	public static String URL;

	private static String ErrorString;
	private static String ConStr;
	private static String SMSStr;
	/**
	 * Cleared when a request starts and set after vHTTPConnect returns. It is volatile because the
	 * HTTP thread writes it and polling callers read it.
	 */
	private static volatile boolean Enable;

	public NetScore()
	{
		
		recStr = new StringBuffer(400);
	}

	/**
	 * Builds the two fields that the upload form in commandAction appends, so GoInput must run
	 * before that form opens. The fields are pre-filled from the stored name and number.
	 */
	private void InitUpScore()
	{
		nameAlert = new Alert("注意", "名字不能为空或有特殊字符，请重新输入。", null, AlertType.ALARM);
		nameAlert.setTimeout(1500);
		numberAlert = new Alert("注意", "您输入的电话号码无效，请重新输入。", null, AlertType.ALARM);
		numberAlert.setTimeout(1500);
		
		sendStr = "";
		nameStr = "";
		numberStr = "";
		scoreStr = "";
		
		initrecord();
		getrecord();
		
		if(rmsName == null)
			rmsName = "";
		if(rmsNumber == null)
			rmsNumber = "";
		
		// Maximum lengths are 6 characters for the name and 11 digits for the number.
		nameTF = new TextField("","",6,TextField.ANY);
		nameTF.setConstraints(TextField.ANY);
		nameTF.setString(rmsName);
		nameTF.setLabel("您的姓名(英文):");
		numberTF = new TextField("","",11,TextField.NUMERIC);
		numberTF.setConstraints(TextField.NUMERIC);
		numberTF.setLabel("您的电话号码:");
		numberTF.setString(rmsNumber);
	}

	public void GoInput(long temp)
	{
		score = temp;
		InitUpScore();
		Form mForm=new Form("游戏得分");
		mForm.append("本次得分:" + score);
		mForm.addCommand(new Command("上传", Command.ITEM, 0));
		mForm.addCommand(new Command("返回", Command.BACK, 1));
		mForm.setCommandListener(this);
		show(mForm);
	}

	public static void GoUpload()
	{	
		setrecord();  
		// Sends name, number and score joined by '$'. setrecord first saves rmsName and rmsNumber,
		// which commandAction changes only after a valid entry.
		URL = "http://scores.example/arso/game_score.asp?uploadData=" + nameStr+"$"+numberStr+"$"+scoreStr;
		runHTTP();
	}

   public void GoDownRes()
   {
	   // Replaces numberTF with an 8-digit field. The state-101 branch of commandAction reads the
	   // code from this field.
	   numberTF = new TextField("","",8,TextField.NUMERIC);
	    numberTF.setLabel("输入更新码");
		numberTF.setConstraints(TextField.NUMERIC);
		Form mForm=new Form("增值服务");
		mForm.append(numberTF);
		mForm.addCommand(new Command("确定", Command.OK, 0));
		mForm.addCommand(new Command("返回", Command.BACK, 1));
		mForm.setCommandListener(this);
		show(mForm);
   }

   public static void GoDown()
   {
		URL = "http://updates.example/game_update/update.asp?pass=" + numberStr;
		runHTTP();
   }
		
   public static void GetDNResult()
	{
		String cstr=CheckDone();
		if(cstr != null)
		{
			// Code 3 is shown when the request failed, the body is empty or the body starts with
			// '!'.
			if((cstr == "ERROR") || cstr.length() == 0 || (cstr.charAt(0)=='!') )
			{
				ShowGame(3);
			}
			else //success
			{
				// Recreates the "upDate" store empty, then stores the whole body as one record.
				InitResRecord();
				SaveResRecord(cstr.getBytes());
				SaveImageData(cstr.getBytes());
				ShowGame(6);
			}
		}

	}

	public static void GetResult()
	{
		String cstr = CheckDone();
		if(cstr != null)
		{
			if(cstr != "ERROR")
			{
				getList(cstr); 	
				ShowGame(1);
			}
			else
			{
				ShowGame(3);
			}
		}
	}

	public static void GoList()
	{
		URL = "http://scores.example/arso/game_score.asp?uploadData=@";
		runHTTP(); 
	}

	// parses the server's score list into PPKernel.InfoLines and PPKernel.Score
	private static void getList(String str)
	{
		PPKernel.InfoLines = null;
		PPKernel.Score = null;

		PPKernel.InfoLines = new Vector();
		PPKernel.Score = new Vector();

		StringBuffer InfoBuffer = new StringBuffer(30);
		StringBuffer TempBuffer = new StringBuffer(30);
		boolean hasScore = false;
		boolean scoreNext = false;
		boolean header = false;

		for(int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			// A header marker followed by content ends the header row first, and i-- re-reads the
			// character. For example, "^1234$" gives the rows (label, "") and ("", "1234") in
			// InfoLines and Score.
			if (header == true && c != '<' && c != '$' )
			{
				i--;
				c = '$';
				InfoBuffer.append(TempBuffer);
				TempBuffer.setLength(0);
			}

			if(c == '$' )
			{
				if (scoreNext == true && header == false)
				{
					PPKernel.Score.addElement(InfoBuffer.toString());
					PPKernel.InfoLines.addElement("");
					scoreNext = false;
				}
				else
				{
					// Adds an empty score so that InfoLines and Score stay index-aligned for rows
					// without a '?'.
					if (! hasScore)
					{
						PPKernel.Score.addElement("");
					}
					PPKernel.InfoLines.addElement(InfoBuffer.toString());
				}

				hasScore = false;
				header = false;
				TempBuffer.setLength(0);
				InfoBuffer.setLength(0);
			}
			else if(c == '_' )
			{
				TempBuffer.append(" ");
			}
			else if(c == '%')
			{
				TempBuffer.append("今日前五名:");
				header = true;
			}
			else if(c == '*')
			{
				TempBuffer.append("历史前五名:");
				header = true;
			}
			else if(c == '^')
			{
				TempBuffer.append("本次上传得分:");
				header = true;
				scoreNext = true;
			}
			else if(c == '&')
			{
				TempBuffer.append("历史排名:");
				header = true;
				scoreNext = true;
			}
			else if(c == '(')
			{
				TempBuffer.append("今日排名:");
				header = true;
				scoreNext = true;
			}
			else if(c == '<')
			{
				InfoBuffer.append(TempBuffer);
				TempBuffer.setLength(0);
			}
			else if(c == '?')
			{
				hasScore = true;
				PPKernel.Score.addElement(TempBuffer.toString());
				TempBuffer.setLength(0);
			}
			else if(c == '>')
			{
				TempBuffer.append(".");
				InfoBuffer.insert(0, TempBuffer);
				TempBuffer.setLength(0);
			}
			else
			{
				TempBuffer.append(c);
			}
		}
	}

	/**
	 * Deletes any existing "upDate" store after closing it, then creates it again empty.
	 */
	public static void InitResRecord()
	{		
		boolean RMSIsOpen = true;
		try
		{
			rs = RecordStore.openRecordStore("upDate", false);
		}
		catch (RecordStoreNotFoundException e) 
		{
			RMSIsOpen = false;
		}
		catch(Exception e) 
		{
			RMSIsOpen = false;
		}
		
		if (RMSIsOpen)
		{	
			try
			{
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("upDate");
			}
			catch(Exception e) 
			{
			}
		}
		
		try
		{
			rs = RecordStore.openRecordStore("upDate", true);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}
	
	private static void SaveResRecord(byte[] Byte)
	{
		try
		{
			// Opens the store without creating it, so InitResRecord must run first.
			rs = RecordStore.openRecordStore("upDate", false);
		}
		catch(Exception E){}
		
		try
		{
			rs.addRecord(Byte,0, Byte.length );
		}
		catch(Exception E){}
		
		try
		{
			rs.closeRecordStore();
		}
		catch(Exception E){}

		System.gc();
	}
	
	private static void SaveImageData(byte[] Byte)
	{
	}

	/**
	 * BACK returns to the game, with code 6 from the update-code form (state 101) and 0 otherwise.
	 * ITEM opens the name and number form. OK either validates the upload entry or accepts an
	 * update code.
	 */
	public void commandAction(Command c, Displayable d)
	{
		System.gc();
		if(c.getCommandType() == Command.BACK)
		{
			if(PPKernel.state==101) ShowGame(6);
			else ShowGame(0);
		}	
		else if(c.getCommandType() == Command.ITEM)
		{
			Form mForm=new Form("分数上载");
			mForm.append(nameTF);
			mForm.append(numberTF);
			mForm.addCommand(new Command("确定", Command.OK, 0));
			mForm.addCommand(new Command("返回", Command.BACK, 1));
			mForm.setCommandListener(this);
			show(mForm);
		}
		else if(c.getCommandType() == Command.OK)
		{
			if(PPKernel.state!=101)
			{
				nameStr = nameTF.getString();
				numberStr = numberTF.getString();
				scoreStr = Long.toString(score);
				//check name
				boolean nameOk = true;
				for(int i = 0; i < nameStr.length(); ++i)
				{
					char c1 = nameStr.charAt(i);
					// Only ASCII letters and digits are accepted; for example, "Li_5" fails on the
					// underscore.
					if(! (c1 <= 'Z' && c1 >= 'A' || c1 <= 'z' && c1 >= 'a' || c1 <= '9' && c1 >= '0'))
						nameOk = false;
				}
				if(nameStr.length() == 0)
					nameOk = false;
				
				boolean numberOk = true;
				// The field is limited to 11 digits, so the number must be exactly 11 digits
				// starting with "13". For example, "13800000000" passes and "15800000000" fails.
				if(numberStr.length() < 11)
					numberOk = false;
				if(numberStr.length() < 2 || numberStr.charAt(0) != '1' || numberStr.charAt(1) != '3')
					numberOk = false;
					
				if(nameOk && numberOk)
				{
					// The stored copies change only on valid input and reach the record store in
					// GoUpload.
					rmsName = nameTF.getString();
					rmsNumber = numberTF.getString();
					ShowGame(4);	
				}
				else
				{
					if(! numberOk)
					{
						numberTF.setString("");
						show(numberAlert);
					}
					if(! nameOk)
					{
						nameTF.setString("");
						show(nameAlert);
					}
				}
			}
			else
			{
				numberStr = numberTF.getString();
				ShowGame(5);
			}
		}
	}

	/**
	 * Creates the store when it is missing, with record 1 as an empty name and record 2 as "13".
	 * getrecord and setrecord depend on these IDs.
	 */
	private static void initrecord()
	{
		boolean RMSIsOpen = true;
		try
		{
			rs = RecordStore.openRecordStore("userInfo", false);
		}
		catch(Exception e) 
		{
			RMSIsOpen = false;
		}
		
		if (! RMSIsOpen)
		{	
			try
			{
				rs = RecordStore.openRecordStore("userInfo", true);
				String msg = null;
				
				byte []Str = null;
				
				//name
				msg = "";
				Str = msg.getBytes();
				rs.addRecord(Str,0, Str.length );
				
				//number
				msg = "13";
				Str = msg.getBytes();
				rs.addRecord(Str,0, Str.length );
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
			rs.closeRecordStore();
		}
		catch(Exception E){}
	}

	private static void getrecord()
	{
		try
		{
			rs = RecordStore.openRecordStore("userInfo", false);
			
			//name
			int i = 1;	
			byte []bstr=null;
			bstr = rs.getRecord(i);
			rmsName = new String(bstr);
			bstr = null;
			
			//number
			i = 2;	
			bstr = rs.getRecord(i);
			rmsNumber = new String(bstr);
			bstr = null;
			
			rs.closeRecordStore();
		}
		catch(Exception E){}
	}
	
	private static void setrecord()
	{
		try 
		{
			rs = RecordStore.openRecordStore("userInfo", false);

			byte[] Str = null;

			//name
			int i = 1;
			Str = rmsName.getBytes();
			rs.setRecord(i, Str, 0, Str.length);

			//number
			i = 2;
			Str = rmsNumber.getBytes();
			rs.setRecord(i, Str, 0, Str.length);
			
			rs.closeRecordStore();
		}
		catch (Exception E)
		{
		}
	}
	
	private static void ShowGame(int cmd)
	{
		PPTang.showKernel(cmd);
	}
	
	private static void show(Displayable d)  
	{  
		PPTang.disp.setCurrent(d);  
	}  

	/**
	 * Returns null while a request runs, "ERROR" if it failed, and otherwise the body.
	 */
	private static String CheckDone()
	{
		if(Enable)
		{
			if(ErrorString == null)
			{
				return ConStr;
			}
			else
			{
				return "ERROR";
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Enable is cleared before the thread starts, so pollers never see the previous result. The
	 * thread reads URL when it runs.
	 */
	public static void runHTTP()
	{
		Thread thrd = new Thread()
		{
			public void run()	
			{
				vHTTPConnect(URL);
				Enable = true;
			}
		};
		
		Enable = false;
		thrd.start();
	}

	private static void vHTTPConnect(String strURL)
	{
		HttpConnection c = null;
		InputStream is = null;
		ErrorString = null;
		ConStr = null;
		System.gc();

		try
		{
			c = (HttpConnection)Connector.open(strURL);
			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK)
			{
				ErrorString = c.getResponseMessage();
				ErrorString += "\n返回代码：" + code;
				ConStr = null;
			}
			else
			{
				is = c.openInputStream();
				// When the length is unknown, the body is read byte by byte, with negative bytes
				// shifted into 128..255; for example, -56 becomes char 200.
				int Length = (int)c.getLength();

				if(Length <= 0)
				{
					byte key = 0;
					StringBuffer str = new StringBuffer();
					char ch;
					while((key = (byte)is.read())!= -1)
					{
						if(key < 0)
							ch = (char)(key + 256);
						else
							ch = (char)key;
						str.append(ch);
					}
					ConStr = str.toString();
				}
				else
				{
					// When the length is known, that many bytes are read and decoded with the
					// platform encoding.
					byte[] Content = new byte[Length];
					new DataInputStream(is).readFully(Content);
					ConStr = new String(Content);
				}

			}
		}
		catch (Exception ioe)
		{
			ErrorString = ioe.toString() + "\n";
		}

		// The stream and connection are closed in their own try, so this also runs after a failed
		// request.
		try
		{
			if (is != null)
			{
				is.close();
			}
			if (c != null)
			{
				c.close();
			}
		}
		catch(Exception e)
		{
		}
	}
}
