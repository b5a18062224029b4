/*
 * Plays short frame animations from game.animFrames: one free-standing animation started by
 * setAnimation, plus up to six slotted ones started by spawn. Each render call draws the current
 * frame of every running animation, centred on its point, and then advances it by one frame. So a
 * three-frame row lasts exactly three renders, after which finished is set or the slot is freed
 * again.
 */
import javax.microedition.lcdui.Graphics;

public class Effect 
{
	public final static byte ANIM_FIRST = 0;
	public final static byte ANIM_SECOND = 1;
	public final static byte ANIM_THIRD = 2;
	public final static byte ANIM_FOURTH = 3;
	public final static byte ANIM_HURT = 4;
	
	/**
	 * Each row lists animFrames indices for one animation, three frames each. The fifth row
	 * shows image 12 three times.
	 */
	public final static byte [][] frameTable =
		{
			{0, 1, 2},
			{3, 4, 5},
			{6, 7, 8},
			{9, 10, 11},
			{12, 12, 12}
		};
	
	public GameCanvas game;
	
	/**
	 * slotCount is read while the field initialisers below run, so the six arrays get their length
	 * from it; assigning it later does not resize them.
	 */
	public int slotCount = 6;
	public int[] xPos = new int[slotCount];
	public int[] yPos = new int[slotCount];
	public boolean[] free = new boolean[slotCount];
	private byte[] frameCounts = new byte[slotCount];
	private byte[] frameIndex = new byte[slotCount];
	private byte[][] frames = new byte[slotCount][];
	
	public int startX;
	public int startY;
	public boolean finished;
	private byte step, stepCount;
	private byte [] singleFrames;
	
	public Effect(GameCanvas app) {
		game = app;
		for(int i = 0; i < slotCount; i++) 
			free[i] = true;
		finished = true;
	}
	
	public void reset() {
		for(int i = 0; i < slotCount; i++) 
			free[i] = true;
		finished = true;
	}
	
	/**
	 * A busy slot ignores the request, so a second spawn into the same slot before its animation
	 * ends is dropped rather than restarting it. slot must be below slotCount and animType below
	 * 5, or the array access throws.
	 */
	public  void spawn(byte slot, byte animType, int x, int y) {
		if(free[slot]) {
			xPos[slot] = x;
			yPos[slot] = y;
			frames[slot] = frameTable[animType];
			frameCounts[slot] = (byte)frameTable[animType].length;
			frameIndex[slot] = 0;
			free[slot] = false;
		}
	}
	
	/**
	 * Unlike spawn, this restarts the single animation even when the previous one has not
	 * finished.
	 */
	public void setAnimation(byte effType, int x, int y){
		startX = x;
		startY = y;
		singleFrames = frameTable[effType];
		step = 0;
		stepCount = (byte)frameTable[effType].length;
		finished = false;
	}
	
	public void render(Graphics g) {
		
		if (!finished) {
			g.drawImage(game.animFrames[singleFrames[step]], startX, startY, Graphics.HCENTER | Graphics.VCENTER);
			step += 1;
			if (step >= stepCount) 
				finished = true;
		}
		
		for(int i = 0; i < slotCount; i++) {
			if (!free[i]) {
				g.drawImage(game.animFrames[frames[i][frameIndex[i]]], xPos[i], yPos[i], Graphics.HCENTER | Graphics.VCENTER);
				frameIndex[i] += 1;
				if(frameIndex[i] >= frameCounts[i])
					free[i] = true;
			}
		}
	}
}
