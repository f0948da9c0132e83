/*
 * Builds a character picture from PNG files in one folder: the constructor reads body.png and
 * every face{E}.png, updateBody() stacks the body, week, hour, Wi-Fi and command layers into a
 * base image, and a face chosen by battery level or at random is drawn over a copy of that base.
 * Setters only store settings, and nothing is redrawn until updateBody() runs, which rereads the
 * layer files from disk each time. drawExpression() is meant to be polled: it swaps the face when
 * the choice changes and reports whether the picture changed since the previous poll, and
 * getBitmap() then hands out the latest image. Public methods used after construction are
 * synchronized on the loader, and read errors are appended to the shared AppMain.error list under
 * that list's own lock.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** ライブプラグインローダー: a plugin folder of PNG layers, all the size of body.png, drawn over each other */
public class PluginLoader
{
	/** 表情の切り替え間隔 (ms) */
	private static final long					EXPRESSION_INTERVAL	= 3000;
	/** プラグイン読み込みパス (末尾に区切り文字) */
	private String								mDir				= "";
	/** 素体画像 */
	private BufferedImage						mBody				= null;
	/** 表情画像 (face{E}.png の E ごと) */
	private TreeMap<Integer, BufferedImage>		mFaces				= new TreeMap<Integer, BufferedImage>();
	/** 表情を除いた合成画像 */
	private BufferedImage						mBase				= null;
	/** 表示画像 */
	private BufferedImage						mBitmap				= null;
	/** 描画中の表情番号 */
	private int									mFace				= -1;
	/** 前回の drawExpression 以降に画像が変わったか */
	private boolean								mChanged			= false;
	/** ランダム表情フラグ */
	private boolean								mExpressionFlag		= true;
	/** ランダム表情の切り替え回数と選んだ表情 */
	private long								mRandomCount		= -1;
	private int									mRandomFace			= -1;
	private Random								mRandom				= new Random();
	/** 表情の時計の開始時刻 */
	private long								mStartTime			= 0l;
	/** 電池残量 (0-100) */
	private int									mBattery			= 100;
	/** 曜日 (0 日曜日 .. 6 土曜日) と時間 (0-23) */
	private int									mWeek				= 0, mHour = 0;
	/** 特殊コマンド (0 無効, 1, 2) */
	private int									mCastOff			= 0;
	/** R-18 FLAG */
	private boolean								mR18ModeFlag		= false;
	/** Wi-Fi FLAG */
	private boolean								mWifiFlag			= false;

	/** コンストラクタ: dir is the folder path ending with a separator */
	PluginLoader(String dir)
	{
		// readImage puts this string directly in front of each file name, so it needs its trailing
		// separator.
		mDir = dir;
		// body.png is read with need true, so a missing body is logged; without a body the faces
		// are never read and getStatus() stays false.
		mBody = readImage("body.png", true);
		if(mBody != null) {
			// face{E}.png の一覧
			String[] names = new File(dir).getAbsoluteFile().list();
			for(int i = 0; names != null && i < names.length; i++) {
				// Only decimal numbers with no leading zero and at most nine digits match, so
				// parseInt can't overflow (999999999 fits in an int) and no two names map to the
				// same key; face01.png and face-1.png are ignored.
				if(names[i].matches("face(0|[1-9][0-9]{0,8})\\.png")) {
					BufferedImage face = readImage(names[i], false);
					if(face != null) {
						// The substring drops "face" and ".png", so face12.png becomes key 12.
						mFaces.put(Integer.parseInt(names[i].substring(4, names[i].length() - 4)), face);
					}
				}
			}
		}
	}

	/** 画像読み込み: an absent file gives null, and so does one that can't be read, with a line in the log */
	private BufferedImage readImage(String name, boolean need)
	{
		File file = new File(mDir + name);
		// Optional files that don't exist are skipped silently; a required file, or an optional
		// one that exists, is read and logged if reading fails.
		if(need == false && file.exists() == false) {
			return null;
		}
		try {
			// ImageIO.read returns null when no reader recognises the file, and that case reaches
			// the same log line as an IOException.
			BufferedImage img = ImageIO.read(file);
			if(img != null) {
				return img;
			}
		}
		catch(IOException e) {
		}
		// The error list is shared with other code, so it is touched only while its lock is held.
		synchronized(AppMain.error) {
			AppMain.error.add("Can't read " + file.getPath());
		}
		return null;
	}

	/** 読み込み状態 */
	public boolean getStatus()
	{
		return mBody != null;
	}

	/** キャラクタ画像サイズ (body.png) */
	public int getCharWidth()
	{
		// Precondition: getStatus() is true, because mBody is null after Clear() or a failed load.
		return mBody.getWidth();
	}

	public int getCharHeight()
	{
		return mBody.getHeight();
	}

	/** 表情の時計を開始 */
	public synchronized void Start()
	{
		mStartTime = System.currentTimeMillis();
		// No interval count equals -1, so the next random selectFace picks a fresh face even
		// within the first three seconds.
		mRandomCount = -1;
	}

	/** 表情設定: true random, false by battery level */
	public synchronized void setExpressionFlag(boolean flag)
	{
		mExpressionFlag = flag;
	}

	public synchronized void setBatteryInfo(int level)
	{
		mBattery = level;
	}

	public synchronized void setWeek(int week)
	{
		mWeek = week;
	}

	public synchronized void setHour(int hour)
	{
		mHour = hour;
	}

	public synchronized void castOff(int command)
	{
		mCastOff = command;
	}

	public synchronized void setR18ModeFlag(boolean flag)
	{
		mR18ModeFlag = flag;
	}

	public synchronized void setWifiFlag(boolean flag)
	{
		mWifiFlag = flag;
	}

	/** 素体を再構築: body, week, hour, Wi-Fi and, in R-18 mode, command layers, then the face */
	public synchronized void updateBody()
	{
		if(mBody == null) {
			return;
		}
		// A fresh ARGB image each time keeps layers from earlier settings from lingering; every
		// layer is drawn at 0,0 at its own size.
		BufferedImage base = new BufferedImage(mBody.getWidth(), mBody.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = base.createGraphics();
		g.drawImage(mBody, 0, 0, null);
		// Layer names are built from the raw numbers: week 3 and hour 12 read week3.png and
		// hour12.png.
		drawLayer(g, "week" + mWeek + ".png");
		drawLayer(g, "hour" + mHour + ".png");
		if(mWifiFlag) {
			drawLayer(g, "wifi.png");
		}
		// A command layer is drawn only when R-18 mode is on and the command is nonzero.
		if(mR18ModeFlag && mCastOff > 0) {
			drawLayer(g, "command" + mCastOff + ".png");
		}
		g.dispose();
		mBase = base;
		// The base and the face are rebuilt together, so the face always sits over the current
		// layers.
		mFace = selectFace();
		drawFace();
	}

	/** レイヤー描画 (ファイルが無い場合は描かない) */
	private void drawLayer(Graphics2D g, String name)
	{
		BufferedImage img = readImage(name, false);
		if(img != null) {
			g.drawImage(img, 0, 0, null);
		}
	}

	/** 表情番号: by battery level, or picked at random among the faces every 3 seconds from Start() */
	private int selectFace()
	{
		if(mExpressionFlag == false) {
			// Levels above 66 give face 0, levels from 34 to 66 give face 1, and 33 or less give
			// face 2; for example, 50 gives 1.
			return (mBattery > 66) ? 0 : (mBattery > 33) ? 1 : 2;
		}
		// count is the number of whole intervals since Start(): 7500 ms gives 2, so a new random
		// face is drawn at most once per interval.
		long count = (System.currentTimeMillis() - mStartTime) / EXPRESSION_INTERVAL;
		if(count != mRandomCount && mFaces.isEmpty() == false) {
			mRandomCount = count;
			ArrayList<Integer> keys = new ArrayList<Integer>(mFaces.keySet());
			// Each loaded face number is equally likely; with no faces mRandomFace keeps its last
			// value, -1 at first, which drawFace treats as no face.
			mRandomFace = keys.get(mRandom.nextInt(keys.size()));
		}
		return mRandomFace;
	}

	/** 表情を合成 */
	private void drawFace()
	{
		// The face is drawn into a new image that is then swapped in, so an image already returned
		// by getBitmap() is never painted over.
		BufferedImage bitmap = new BufferedImage(mBase.getWidth(), mBase.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bitmap.createGraphics();
		g.drawImage(mBase, 0, 0, null);
		// A face number with no file, such as a battery face missing from the folder, leaves the
		// base showing with no face.
		if(mFaces.containsKey(mFace)) {
			g.drawImage(mFaces.get(mFace), 0, 0, null);
		}
		g.dispose();
		mBitmap = bitmap;
		mChanged = true;
	}

	/** 表情描画: true when the picture changed since the last call, or when force is true */
	public synchronized boolean drawExpression(boolean force)
	{
		// Before the first updateBody(), or after Clear(), there is nothing to draw, so even force
		// gives false.
		if(mBase == null) {
			return false;
		}
		int face = selectFace();
		if(face != mFace) {
			mFace = face;
			drawFace();
		}
		boolean result = mChanged || force;
		// Clearing the flag reports each change once; a second call with no new face gives false.
		mChanged = false;
		return result;
	}

	/** 合成画像 */
	public synchronized BufferedImage getBitmap()
	{
		return mBitmap;
	}

	/** 画像を解放 */
	public synchronized void Clear()
	{
		// After this, getStatus() is false and updateBody() does nothing; mBody is set only in the
		// constructor, so showing the folder again needs a new loader.
		mBody = null;
		mBase = null;
		mBitmap = null;
		mFaces.clear();
	}
}
