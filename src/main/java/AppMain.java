/*
 * Shows a character image supplied by PluginLoader in a resizable window with a control column,
 * where the user picks the plugin folder, zooms, drags the image and sets the loader's expression,
 * day, hour, command and flags. A background thread started in the constructor polls the clock and
 * asks the loader whether its image changed. It repaints the panel when anything changed, then
 * sleeps to match the chosen refresh interval. Swing event handlers change shared fields (scale,
 * offsets, flags, mRedraw) and push settings to the loader; painting draws the scaled image, then
 * a 320-pixel-wide overlay of FPS, sizes and the tail of the static error log. The layout must be
 * built before the thread starts, because the loop reads the rate combo box.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Frame that is itself the Runnable for the render loop and the listener for every control and
 * mouse event it registers.
 */
public class AppMain
	extends JFrame
	implements Runnable, MouseMotionListener, MouseListener , ActionListener, ChangeListener, ItemListener
{
	private static final long		serialVersionUID	= 1L;
	/** エラーメッセージ */
	public static ArrayList<String>	error				= new ArrayList<String>();
	/** メインスレッド */
	private Thread					mThread				= null;
	/** ライブプラグインローダー */
	private PluginLoader			mPluginLoader		= null;
	/** フォルダ選択ボタン */
	private JButton					mButtonDir			= null;
	/** キャラクタサイズ変更バー */
	private JSlider					mSliderSize			= null;
	/** 表情設定コンボ―ボックス */
	private JComboBox				mComboExp			= null;
	/** 曜日設定コンボ―ボックス */
	private JComboBox				mComboWeek			= null;
	/** 時間設定コンボ―ボックス */
	private JComboBox				mComboHour			= null;
	/** 特殊コマンド設定コンボ―ボックス */
	private JComboBox				mComboCommand		= null;
	/** 更新頻度のコンボボックス */
	private JComboBox				mComboRate			= null;
	/** ハイクオリティ描画フラグ */
	private JCheckBox				mCheckboxHiquality	= null;
	/** Wi-Fiフラグ */
	private JCheckBox				mCheckboxWifi		= null;
	/** R-18フラグ */
	private JCheckBox				mCheckboxR18		= null;
	/** インフォメーション描画処理 */
	private Graphics				mInfoScrean			= null;
	/** インフォメーションイメージ */
	private BufferedImage			mInfoImage			= null;
	/** プラグイン現在ロード状態 */
	private boolean					mPluginStatus		= false;
	/**
	 * Set by event handlers to ask the render loop for one repaint; the loop clears it right after
	 * calling repaint, so several changes between passes merge into one repaint.
	 */
	private boolean					mRedraw				= false;

	/** 現在のログの行数 */
	private int						mTextLine			= 0;
	/** プラグイン読み込みパス */
	private String					mPluginDir			= "";
	/** 縮小拡大スケール (%) */
	private int						mCharScale			= 100;
	/** プラグインから読み込んだキャラクタ画像サイズ */
	private int						mCharWidth			= 0, mCharHeight = 0;
	/** キャラの描画開始座標 */
	private int						mCharTop = 0, mCharLeft = 0;
	/** FPS情報 */
	private String					mFps				= "0.0 FPS";
	/**
	 * Loop passes counted in the current FPS window; checkFPS divides it by 5 at the end of each
	 * 5000 ms window.
	 */
	private int						mFrameCount			= 0;
	/**
	 * Start of the current FPS window; 0 means checkFPS has not run yet.
	 */
	private long					mStartTime			= 0l;
	/** Wi-Fi FLAG */
	private boolean					mWifiFlag			= false;
	/** R-18 FLAG */
	private boolean					mR18Flag			= false;
	/** チェック用の現在時刻(秒) */
	private int						mOldSecond			= 9999;
	/** チェック用の現在時刻(時) */
	private int						mOldHour			= 9999;
	/** 画面の幅 */
	private int						mWidth				= 800;
	/** 画面の高さ */
	private int						mHeight				= 600;
	/** 設定値のスリープ時間 */
	private long[]					mIntervalTime = {8, 16, 33, 50, 66, 100, 200};
	/** マウスプレスフラグ */
	private boolean					mMousePress			= false;
	/** クリック開始座標 */
	private int						mMouseX				= 0, mMouseY = 0;

	/**
	 * Drawing panel: paint hands all drawing to draw, and update calls paint directly because draw
	 * fills the whole panel black itself.
	 */
	JPanel	mPanel			= new JPanel() {
									private static final long	serialVersionUID	= 1L;

									public void paint(Graphics g) {
										draw(g);
									}

									public void update(Graphics g) {
										paint(g);
									}
								};

	/**
	 * The constructor already starts the loop, so only showing the frame is left here.
	 */
	public static void main(String[] args) throws Exception
	{
		AppMain frame = new AppMain();
		frame.setVisible(true);
	}

	/** コンストラクタ */
	AppMain()
	{
		// Must run before the thread starts: run reads mComboRate and draw reads
		// mCheckboxHiquality, and both are created here.
		this.windowRayout();
		// インフォメーション描画
		mInfoImage = new BufferedImage(320, mHeight, BufferedImage.TYPE_4BYTE_ABGR);
		// The overlay is 320 pixels wide and as tall as the initial window; this one Graphics is
		// kept and reused by drawInformation from the loop thread, while draw copies the image to
		// screen.
		mInfoScrean = mInfoImage.getGraphics();
		// The loop starts only after the overlay exists, since its first checkClock may already
		// call drawInformation.
		mThread = new Thread(this);
		mThread.start();
		// Mouse listeners go on the frame, so event coordinates are frame coordinates, not panel
		// ones.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	/** スレッド処理 */
	public void run()
	{
		long sleeptime, exectime;
		long sleepervalue = 1;
		boolean update = false;
		boolean clockUpdate = false;

		// The loop never returns; the process ends through the frame's EXIT_ON_CLOSE.
		while(true) {
			exectime = System.currentTimeMillis();
			// checkClock returns true when it has just rebuilt the overlay, once every fifth
			// second.
			clockUpdate = checkClock();

			update = false;
			// drawExpression returning true means the character image changed and needs a repaint.
			// unloadPlugin on the event thread may null the loader after the status check, so the
			// loader is read once.
			PluginLoader loader = mPluginLoader;
			if(mPluginStatus && loader != null) {
				update = loader.drawExpression(false);
			}
			
			if(mRedraw == true || update == true || clockUpdate == true) {
				mPanel.repaint();
				mRedraw = false;
			}

			try {
				// Sleep tops each pass up to the chosen interval: with index 3 (50 ms) and a 12 ms
				// pass it sleeps 38 ms, and a pass of 50 ms or more sleeps 1 ms. The combo is read
				// every pass, so a new rate applies on the next sleep.
				sleeptime = (System.currentTimeMillis() - exectime);
				sleepervalue = 1;
				if(sleeptime < mIntervalTime[mComboRate.getSelectedIndex()]) {
					sleepervalue = mIntervalTime[mComboRate.getSelectedIndex()] - sleeptime;
				}
				Thread.sleep(sleepervalue);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// Counts one frame per loop pass, whether or not a repaint was requested.
			checkFPS();
		}
	}

	/** 描画処理 */
	private void draw(Graphics g)
	{
		// 背景をクリア
		g.setColor(Color.black);
		// The full fill replaces the clearing update would have done; the overlay image is drawn
		// last, on top of the character.
		g.fillRect(0, 0, mPanel.getWidth(), mPanel.getHeight());

		// プラグインが読み込めた場合のみ表示
		if(mPluginStatus) {

			Graphics2D g2d = (Graphics2D)g;
			// 高画質描画
			if(mCheckboxHiquality.isSelected())
			{
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			}
			int vW = mPanel.getWidth();
			int vH = mPanel.getHeight();
			// 指定座標に表示
			float scale = mCharScale / 100.0f;
			// Crop branch when the scaled image reaches the panel size: the source rectangle is
			// the panel size divided by scale, starting at the offsets divided by scale. Example:
			// scale 1.5, panel 680 wide, mCharLeft 90 gives srcL 60 and srcW 453, stretched onto
			// the whole panel.
			if( (mCharWidth * scale) >= vW || (mCharHeight * scale) >= vH)
			{
				int destL = 0, destT = 0;
				int srcW = (int) (vW * (1 / scale));
				int srcH = (int) (vH * (1 / scale));
				int srcL = (int) (mCharLeft * (1 / scale));
				int srcT = (int) (mCharTop * (1 / scale));
				g2d.drawImage(mPluginLoader.getBitmap(), destL, destT, destL + vW, destT + vH, srcL, srcT, srcL + srcW, srcT + srcH, this);
			}
			else
			{
				// Otherwise the whole image is scaled to destW x destH and placed at the negated
				// offsets, so a positive mCharLeft moves it left.
				int destW = (int) (mCharWidth * scale), destH = (int) (mCharHeight * scale);
				int destL = (mCharLeft * -1), destT = (mCharTop * -1);
				g2d.drawImage(mPluginLoader.getBitmap(), destL, destT, destW, destH, this);
			}
		}
		// インフォメーションを描画
		g.drawImage(mInfoImage, 0, 0, this);
	}

	/** インフォメーション表示 */
	private void drawInformation()
	{
		// Resetting the line counter makes drawText start again at baseline 20.
		mTextLine = 0;
		// Clearing to transparent lets the text sit over the character with no background box.
		clearImage(mInfoImage);
		// inforScreanの文字色を水色にする
		mInfoScrean.setColor(new Color(128, 196, 255));
		// 画面情報
		drawText(mInfoScrean, mFps + " [Panel Size " + mPanel.getWidth() + " x " + mPanel.getHeight() + "]" + " [Char Size " + mCharWidth + " x " + mCharHeight + "]");
		drawText(mInfoScrean, "LogViewer :: " + error.size() + " line(s)");
		int len = error.size();
		// Caps the shown log lines by window height: with mHeight 600, (500 / 18) - 1 = 26, so
		// only the newest 26 entries are drawn. mHeight stays at the initial size even after a
		// resize.
		if( len > ((mHeight - 100) / 18) - 1  )
		{
			len = ((mHeight - 100) / 18) - 1;
		}
	
		// Starts len entries from the end, so the newest entries show, oldest first.
		for(int i = error.size() - len; i < error.size(); i++)
		{
			drawText(mInfoScrean, error.get(i));
		}
	}

	/** テキスト描画 */
	private void drawText(Graphics g, String text)
	{
		// Lines are 12 pixels apart from baseline 20; text wider than the 320-pixel overlay is cut
		// off at its edge.
		g.drawString(text, 10, (12 * mTextLine) + 20);
		mTextLine++;

	}

	/** 画像読み込み */
	private BufferedImage loadImage(String name)
	{
		try {
			// mPluginDir ends with a separator, so name is a bare file name inside the plugin
			// folder.
			return ImageIO.read(new File(mPluginDir + name));
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		// On a read failure the caller gets a 1x1 transparent image instead of null.
		return new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
	}

	/** 時刻処理 */
	private boolean checkClock()
	{
		long currentTimeMillis;
		Calendar calendar;
		int second;
		int hour;

		currentTimeMillis = System.currentTimeMillis();
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMillis);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		second = calendar.get(Calendar.SECOND);
		boolean result = false;
		
		// 古いログを切り詰める
		if( (second != mOldSecond) && ((second % 15) == 10) )
		{
			// Trimming runs once in each second whose value leaves 10 modulo 15 (seconds 10, 25,
			// 40, 55); the copy, clear and refill all happen while holding the list's monitor.
			synchronized(error)
			{
				// Keeps (mHeight - 200) / 18 entries, 22 for a 600-pixel window, which is fewer
				// than drawInformation can show.
				int alive = (mHeight - 200) / 18;
				if( error.size() > alive )
				{
					String[] logTemp = new String[ alive ];
					for(int i = 0; i < logTemp.length; i++)
					{
						// Copies the newest alive entries in order before the clear; with 30
						// entries and alive 22 it copies indices 8 to 29.
						logTemp[i] = error.get( (error.size() - logTemp.length) + i);
					}
					error.clear();
					for(int i = 0; i < logTemp.length; i++)
					{
						error.add( logTemp[ i ] );
					}
				}
			}
		}
		
		// The overlay is rebuilt on seconds divisible by 5; comparing with mOldSecond stops
		// repeats when the loop passes several times in one second. The initial 9999 never equals
		// a real second, so the first pass can qualify.
		if( (second != mOldSecond) && ((second % 5) == 0) )
		{
			drawInformation();
			result = true;
		}
		mOldHour = hour;
		mOldSecond = second;
		return result;
	}

	/** FPS計測 */
	private void checkFPS()
	{
		long time = System.currentTimeMillis();
		// 一度も実行していない場合
		if(mStartTime == 0) {
			// The first call only records the window start.
			mStartTime = time;
			mFrameCount = 0;
		}
		else {
			// その経過時間が5000ミリ秒以上な場合
			if((time - mStartTime) >= 5000) {
				// fpsで1秒あたりの描画回数を計算
				mFps = (mFrameCount / 5.0f) + " FPS";
				// The new window starts now; with 100 counted passes the line before gives "20.0
				// FPS".
				mStartTime = time;
				mFrameCount = 0;
			}
			else {
				// 描画回数を増加
				++mFrameCount;
			}
		}
	}

	/** イメージの描画情報をクリア */
	private void clearImage(BufferedImage img)
	{
		// Sets each pixel to 0, fully transparent in this ARGB image, so old text leaves no trace.
		for(int y = 0; y < img.getHeight(); y++) {
			for(int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, 0x00000000);
			}
		}
	}

	/** プラグイン解放 */
	private void unloadPlugin()
	{
		// Guarding on mPluginStatus makes a second unload do nothing; zeroed sizes make the draw
		// and zoom maths act as if no image is loaded.
		if(mPluginStatus) {
			// フラグ再初期化
			mPluginStatus = false;
			mPluginLoader.Clear();
			mPluginLoader = null;
			mCharWidth = 0;
			mCharHeight = 0;
		}
	}

	/**
	 * Creates a loader for mPluginDir and, only if it reports success, starts it and replays the
	 * current control values so the new plugin matches the panel.
	 */
	private void loadPlugin()
	{
		// プラグイン読み込み
		mPluginLoader = new PluginLoader(mPluginDir);
		mPluginStatus = mPluginLoader.getStatus();
		if(mPluginStatus) {
			mPluginLoader.Start();
			// 表情設定
			if(mComboExp.getSelectedIndex() > 0) {
				mPluginLoader.setExpressionFlag(false);
				// Battery level from the expression combo: index 1 gives 100, 2 gives 50, 3 gives
				// 0; index 0, labelled random, sets the expression flag true instead.
				mPluginLoader.setBatteryInfo((100 - ((mComboExp.getSelectedIndex() - 1) * 50)));
			}
			else {
				mPluginLoader.setExpressionFlag(true);
			}
			mPluginLoader.setWeek(mComboWeek.getSelectedIndex());
			mPluginLoader.setHour(mComboHour.getSelectedIndex());
			mPluginLoader.castOff(mComboCommand.getSelectedIndex());
			mPluginLoader.setR18ModeFlag(mR18Flag);
			mPluginLoader.setWifiFlag(mWifiFlag);
			// updateBody comes after all setters, the same order every handler that changes loader
			// settings uses.
			mPluginLoader.updateBody();
			
			// キャラクタの描画幅を取得
			mCharWidth = mPluginLoader.getCharWidth();
			mCharHeight = mPluginLoader.getCharHeight();
		}
	}

	/** ウィンドウレイアウト作成 */
	private void windowRayout()
	{
		Color foreColor = Color.WHITE;
		Color backColor = new Color(64, 96, 128);
		this.setTitle("LiveWallpaper Viewer (Ver 0.1)");
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The window starts at mWidth x mHeight; later log sizing reads these same fields even
		// after the user resizes.
		this.setBounds(10, 10, mWidth, mHeight);
		this.setResizable(true);

		// タイトルバー下のコンテナを取得
		Container contentPane = this.getContentPane();
		// 配置するコンポーネント
		contentPane.add(mPanel, BorderLayout.CENTER);

		// Control column stacked top to bottom, each item capped at 120 pixels wide, docked on the
		// east side.
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

		JLabel labelDir = new JLabel("プラグイン", JLabel.CENTER);
		labelDir.setMaximumSize(new Dimension(120, 20));
		labelDir.setAlignmentX(0.5f);
		labelDir.setForeground(foreColor);
		labelDir.setBackground(backColor);
		labelDir.setOpaque(true);
		controlPanel.add(labelDir);

		mButtonDir = new JButton("Select Folder");
		mButtonDir.setMaximumSize(new Dimension(120, 20));
		mButtonDir.setAlignmentX(0.5f);
		mButtonDir.addActionListener(this);
		// actionPerformed dispatches on this command string.
		mButtonDir.setActionCommand("PluginDir");
		controlPanel.add(mButtonDir);

		JLabel labelReload = new JLabel("データ再読込", JLabel.CENTER);
		labelReload.setMaximumSize(new Dimension(120, 20));
		labelReload.setAlignmentX(0.5f);
		labelReload.setForeground(foreColor);
		labelReload.setBackground(backColor);
		labelReload.setOpaque(true);
		controlPanel.add(labelReload);

		JButton buttonReload = new JButton("Reload");
		buttonReload.setMaximumSize(new Dimension(120, 20));
		buttonReload.setAlignmentX(0.5f);
		buttonReload.addActionListener(this);
		buttonReload.setActionCommand("Reload");
		controlPanel.add(buttonReload);

		// キャラクタサイズ設定変更バー
		JLabel labelSize = new JLabel("表示サイズ", JLabel.CENTER);
		labelSize.setMaximumSize(new Dimension(120, 20));
		labelSize.setAlignmentX(0.5f);
		labelSize.setForeground(foreColor);
		labelSize.setBackground(backColor);
		labelSize.setOpaque(true);
		controlPanel.add(labelSize);

		// キャラクタサイズ設定変更バー
		mSliderSize = new JSlider(20, 200, 100);
		mSliderSize.setMajorTickSpacing(1);
		mSliderSize.setPaintTicks(true);
		mSliderSize.setOrientation(SwingConstants.VERTICAL);
		mSliderSize.setLabelTable(mSliderSize.createStandardLabels(20));
		mSliderSize.setPaintLabels(true);
		mSliderSize.addChangeListener(this);
		mSliderSize.setMaximumSize(new Dimension(120, 200));
		controlPanel.add(mSliderSize);

		// Glue takes spare height so the setting groups below stay together at the bottom.
		controlPanel.add(Box.createVerticalGlue());
		// 表情設定
		JLabel labelExp = new JLabel("表 情 設 定", JLabel.CENTER);
		labelExp.setMaximumSize(new Dimension(120, 20));
		labelExp.setAlignmentX(0.5f);
		labelExp.setForeground(foreColor);
		labelExp.setBackground(backColor);
		labelExp.setOpaque(true);
		controlPanel.add(labelExp);

		// 表情設定
		String[] ExpTable = { "ランダム", "電池残量：大", "電池残量：中", "電池残量：小" };
		// Item order fixes the index sent to the loader; see the battery mapping in loadPlugin.
		mComboExp = new JComboBox(ExpTable);
		mComboExp.setSelectedIndex(0);
		mComboExp.setMaximumSize(new Dimension(120, 20));
		mComboExp.setAlignmentX(0.5f);
		mComboExp.addItemListener(this);
		controlPanel.add(mComboExp);

		// 曜日設定
		JLabel labelWeek = new JLabel("曜 日 設 定", JLabel.CENTER);
		labelWeek.setMaximumSize(new Dimension(120, 20));
		labelWeek.setAlignmentX(0.5f);
		labelWeek.setForeground(foreColor);
		labelWeek.setBackground(backColor);
		labelWeek.setOpaque(true);
		controlPanel.add(labelWeek);

		// 曜日設定
		String[] weekTable = { "日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日" };
		// Index 0 is Sunday; setWeek receives the index unchanged.
		mComboWeek = new JComboBox(weekTable);
		mComboWeek.setSelectedIndex(0);
		mComboWeek.setMaximumSize(new Dimension(120, 20));
		mComboWeek.setAlignmentX(0.5f);
		mComboWeek.addItemListener(this);
		controlPanel.add(mComboWeek);

		// 時間設定
		JLabel labelTime = new JLabel("時 間 設 定", JLabel.CENTER);
		labelTime.setMaximumSize(new Dimension(120, 20));
		labelTime.setAlignmentX(0.5f);
		labelTime.setForeground(foreColor);
		labelTime.setBackground(backColor);
		labelTime.setOpaque(true);
		controlPanel.add(labelTime);

		// 時間設定
		String[] timeTable = { "00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};
		// The index equals the hour passed to setHour; the default is 12.
		mComboHour = new JComboBox(timeTable);
		mComboHour.setSelectedIndex(12);
		mComboHour.setMaximumSize(new Dimension(120, 20));
		mComboHour.addItemListener(this);
		controlPanel.add(mComboHour);

		// 特殊コマンド設定
		JLabel labelCommand = new JLabel("特殊コマンド", JLabel.CENTER);
		labelCommand.setMaximumSize(new Dimension(120, 20));
		labelCommand.setAlignmentX(0.5f);
		labelCommand.setForeground(foreColor);
		labelCommand.setBackground(backColor);
		labelCommand.setOpaque(true);
		controlPanel.add(labelCommand);

		// コマンド設定
		String[] CommandTable = { "無効", "コマンド１", "コマンド２"};
		mComboCommand = new JComboBox(CommandTable);
		mComboCommand.setSelectedIndex(0);
		mComboCommand.setMaximumSize(new Dimension(120, 20));
		mComboCommand.addItemListener(this);
		controlPanel.add(mComboCommand);

		JLabel labelRate = new JLabel("画面更新間隔", JLabel.CENTER);
		labelRate.setMaximumSize(new Dimension(120, 20));
		labelRate.setAlignmentX(0.5f);
		labelRate.setForeground(foreColor);
		labelRate.setBackground(backColor);
		labelRate.setOpaque(true);
		controlPanel.add(labelRate);

		String[] RateTable = { "8msec (120FPS)", "16msec (60FPS)", "33msec (30FPS)", "50msec (20FPS)", "66msec (15FPS)", "100msec (10FPS)", "200msec (5FPS)"};
		// Seven entries in the same order as mIntervalTime; run uses the selected index into that
		// array, so both lists must change together. Default index 3 means 50 ms.
		mComboRate = new JComboBox(RateTable);
		mComboRate.setSelectedIndex(3);
		mComboRate.setMaximumSize(new Dimension(120, 20));
		mComboRate.addItemListener(this);
		controlPanel.add(mComboRate);

		JLabel labelOther = new JLabel("そ の 他 設 定", JLabel.CENTER);
		labelOther.setMaximumSize(new Dimension(120, 20));
		labelOther.setAlignmentX(0.5f);
		labelOther.setForeground(foreColor);
		labelOther.setBackground(backColor);
		labelOther.setOpaque(true);
		controlPanel.add(labelOther);

		mCheckboxWifi = new JCheckBox("Wi-Fi");
		mCheckboxWifi.setMaximumSize(new Dimension(120, 20));
		mCheckboxWifi.setAlignmentX(0.5f);
		// Check boxes report through stateChanged, which compares each with its stored flag, so
		// one handler serves the slider and both boxes.
		mCheckboxWifi.addChangeListener(this);
		controlPanel.add(mCheckboxWifi);

		mCheckboxR18 = new JCheckBox("R18");
		mCheckboxR18.setMaximumSize(new Dimension(120, 20));
		mCheckboxR18.setAlignmentX(0.5f);
		mCheckboxR18.addChangeListener(this);
		controlPanel.add(mCheckboxR18);

		mCheckboxHiquality = new JCheckBox("高画質描画");
		mCheckboxHiquality.setMaximumSize(new Dimension(120, 20));
		mCheckboxHiquality.setAlignmentX(0.5f);
		// No listener is needed: draw reads this box on every paint.
		controlPanel.add(mCheckboxHiquality);

		contentPane.add(controlPanel, BorderLayout.EAST);

		contentPane.invalidate();
		contentPane.validate();
	}

	
	/** イベントアクション */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals("PluginDir"))
		{
			// The chooser opens at the current folder and accepts folders only.
			JFileChooser filechooser = new JFileChooser(mPluginDir);
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION)
			{
				File file = filechooser.getSelectedFile();
				String newDir =  file.getAbsolutePath() + File.separator;
				// Reloads when the folder changed, or when the same folder failed to load last
				// time. The trailing separator is needed because loadImage appends file names
				// directly to mPluginDir.
				if(mPluginDir.equals( newDir ) == false || mPluginStatus == false)
				{
					// Unloading before the folder changes clears the old loader first.
					unloadPlugin();
					mPluginDir = newDir;
					
					loadPlugin();
				}
			}
		}
		else if (cmd.equals("Reload"))
		{
			// Reload repeats the load for the same folder, even when the last load failed.
			unloadPlugin();
			loadPlugin();
		}
	}

	
	/** 変更イベント */
	public void stateChanged(ChangeEvent e)
	{
		// The slider and both check boxes call this; each block runs only when its value differs
		// from the stored one, so an event from one control leaves the others alone.
		if(mCharScale != mSliderSize.getValue() )
		{
			int oldScale = mCharScale;
			// キャラクタスケール再設定
			mCharScale = mSliderSize.getValue();

			// Keeps the zoom centred: a 400-pixel-wide image going from 100 to 150 percent grows
			// by 200, so mCharLeft rises by 100 and the image shifts left by half its growth.
			mCharLeft += (int)(((mCharWidth * (mCharScale / 100.0f)) - (mCharWidth * (oldScale / 100.0f))) / 2.0f);
			mCharTop += (int)(((mCharHeight * (mCharScale / 100.0f)) - (mCharHeight * (oldScale / 100.0f))) / 2.0f);
			checkPosition();
			
			mRedraw = true;
		}

		if(mWifiFlag != mCheckboxWifi.isSelected())
		{
			mWifiFlag = mCheckboxWifi.isSelected();
			// The flag is stored even with no plugin loaded; loadPlugin passes it on at the next
			// load.
			if(mPluginStatus)
			{
				mPluginLoader.setWifiFlag(mWifiFlag);
				mPluginLoader.updateBody();
			}
			
			mRedraw = true;
		}

		if(mR18Flag != mCheckboxR18.isSelected())
		{
			mR18Flag = mCheckboxR18.isSelected();
			if(mPluginStatus)
			{
				mPluginLoader.setR18ModeFlag(mR18Flag);
				mPluginLoader.updateBody();
			}
			
			mRedraw = true;
		}
	}

	/** 状態変化イベント */
	public void itemStateChanged(ItemEvent e)
	{
		// 選択時以外はなにもしない
		if(e.getStateChange() != ItemEvent.SELECTED || mPluginStatus == false)
			return;

		// 表情設定
		if(mComboExp.getSelectedIndex() > 0) {
			// Same battery mapping as loadPlugin. Any combo change, the rate combo included,
			// resends all four combo values; nothing runs on deselect events or with no plugin
			// loaded.
			mPluginLoader.setExpressionFlag(false);
			mPluginLoader.setBatteryInfo((100 - ((mComboExp.getSelectedIndex() - 1) * 50)));
		}
		else {
			mPluginLoader.setExpressionFlag(true);
		}

		mPluginLoader.setWeek(mComboWeek.getSelectedIndex());
		mPluginLoader.setHour(mComboHour.getSelectedIndex());
		mPluginLoader.castOff(mComboCommand.getSelectedIndex());
		mPluginLoader.updateBody();
		
		mRedraw = true;
	}
	
	
	/** キャラクタが画面外に出すぎないよう描画位置を補正 */
	private void checkPosition()
	{
		// On screen the image spans x from -mCharLeft to width - mCharLeft; each axis is clamped
		// so at least a fifth of the panel size of image stays inside the panel.
		float scale = (mCharScale / 100.0f);
		int width = (int)(mCharWidth * scale), height = (int)(mCharHeight * scale);
		int marginX = mPanel.getWidth() / 5, marginY = mPanel.getHeight() / 5;
		if((height - mCharTop) < marginY)
		{
			mCharTop = height - marginY;
		}
		else if((mPanel.getHeight() + mCharTop) < marginY )
		{
			mCharTop = (0 - mPanel.getHeight()) + marginY;
		}
		
		// Example: panel 680 wide gives marginX 136; an image 400 wide with mCharLeft 300 has its
		// right edge at 100, below 136, so mCharLeft becomes 264. The second test clamps the left
		// edge to panel width minus the margin.
		if((width - mCharLeft) < marginX)
		{
			mCharLeft = width - marginX;
		}
		else if((mPanel.getWidth() + mCharLeft) < marginX)
		{
			mCharLeft = (0 - mPanel.getWidth()) + marginX;
		}
	}
	
	/* (非 Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent) */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// Dragging acts only after a press that mousePressed accepted.
		if(mPluginStatus && mMousePress)
		{
			// Offset is the press anchor minus the current point, so dragging right by 30 pixels
			// lowers mCharLeft by 30 and the image moves right by 30.
			mCharLeft = mMouseX - e.getX();
			mCharTop = mMouseY - e.getY();
			checkPosition();
			mRedraw = true;
		}
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent) */
	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent) */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Clicked arrives after released, so this only resets the anchor once more.
		mMousePress = false;
		mMouseX = 0; mMouseY = 0;
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent) */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Presses right of or below the panel's size, such as on the control column, start no
		// drag; the test uses frame coordinates from the listener on this frame.
		if(mPluginStatus && e.getX() < mPanel.getWidth() && e.getY() < mPanel.getHeight() )
		{
			mMousePress = true;
			// The anchor combines the offset and the press point, so mouseDragged can derive the
			// new offset from the current point alone.
			mMouseX = mCharLeft + e.getX();
			mMouseY = mCharTop + e.getY();
		}
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent) */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(mPluginStatus && mMousePress)
		{
			mMousePress = false;
			// The release applies the final position one more time before clearing the anchor.
			mCharLeft = mMouseX - e.getX();
			mCharTop = mMouseY - e.getY();
			checkPosition();
			mRedraw = true;
			mMouseX = 0; mMouseY = 0;
		}
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent) */
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	/* (非 Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent) */
	@Override
	public void mouseExited(MouseEvent e)
	{
	}
}
