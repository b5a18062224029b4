/*
 * Runs one enemy wave against the player using up to three slots. Each slot follows a four-point
 * path from positions, moving one point per update call, and from its last point it damages
 * canvas.hp, starts a hurt effect and plays sound 2. In attack mode a charging main attacker,
 * optional left and right secondary attackers and one-hit bullets add to this; render draws
 * whatever update left in the shared arrays. Labels come from a pool of ten ids handed out by
 * nextId and returned by releaseId or clearIds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaveManager
{
	/**
	 * Indexed as positions[type][slot][point] to get an {x, y} pair, and frame 0 to 3 picks the
	 * point. Types 0, 6 and 7 hold one path, type 9 holds two used as the left and right secondary
	 * paths, and the rest hold three.
	 */
	public static final short[][][][] positions =     
		{
			{{ //center
				{81, 70},
				{77, 79},
				{83, 96},
				{80, 98}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{42, 96},
				{23, 98}
			}, { //center
				{81, 70},
				{77, 79},
				{73, 96},
				{60, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{42, 96},
				{23, 98}
			}, { //center
				{81, 70},
				{77, 79},
				{73, 96},
				{60, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{42, 96},
				{23, 98}
			}, { //center
				{81, 70},
				{77, 79},
				{73, 96},
				{60, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{42, 96},
				{23, 98}
			}, { //center
				{81, 70},
				{77, 79},
				{73, 96},
				{60, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{42, 96},
				{23, 98}
			}, { //center
				{81, 70},
				{77, 79},
				{73, 96},
				{60, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},

			{{ //center
				{81, 70},
				{77, 79},
				{83, 96},
				{80, 98}
			}},

			{{ //center
				{81, 70},
				{77, 79},
				{83, 96},
				{80, 98}
			}},

			{{ //left
				{78, 70},
				{58, 79},
				{42, 86},
				{23, 94}
			}, { //center
				{83, 70},
				{77, 79},
				{83, 96},
				{80, 99}
			}, { //right
				{88, 70},
				{97, 76},
				{105, 82},
				{110, 90}
			}},

			{{ //left
				{68, 70},
				{58, 79},
				{62, 96},
				{53, 98}
			}, { //right
				{95, 70},
				{97, 79},
				{105, 96},
				{110, 98}
			}},
		};

		/**
		 * startHealth and damages are indexed by wave type in step with positions, so each has ten
		 * entries.
		 */
		public static final byte[] startHealth = {100,  2,2,2,2,2,  50,75, 2, 25 };
		public static final byte[] damages = { 4, 1,1,1,1,1,   2,3, 2 , 2   };
		// ids handed out by nextId
		public static final byte[] order = { 4, 9, 1, 8, 2, 6, 3, 7, 0, 5 };

		/**
		 * Counts bullets of kind 6 or 0 that may still arrive before a non-charging attack ends.
		 */
		public byte remaining;
		public GameCanvas  canvas; 
		public boolean active = false;                 // already active
		public byte type;
		public int counter;
		/**
		 * activeCount rises only in spawn and falls only in reset, so slots freed in update do not
		 * lower it.
		 */
		public byte maxActive,activeCount, slotCount = 3;  // active slots
		public boolean[] inUse = new boolean[slotCount];               // tracks inUse  bullets of wave
		public short[][][] paths = new short[slotCount][][];              // moving trajectory of bullets
		public byte[]  health = new byte[slotCount];
		public byte[]  maxHealth = new byte[slotCount];                  // just a initial value to recall
		public byte[] damage = new byte[slotCount];                 // damage to player value
		/**
		 * Point index into each slot's path, from 0 up to 3.
		 */
		public byte[] frame = new byte[slotCount];                // moving step frame
		/**
		 * The slot's label id from nextId; it is set to -1 once released.
		 */
		public byte[] slotId = new byte[slotCount];
		// attack field
		public boolean attacking,charging,dualMode;
		/**
		 * In attack mode, kind selects the behaviour: kinds 6 and 0 are bullets that vanish on
		 * arrival, and kind 7 uses a spinning projectile image. phase runs 0 to 3 and indexes both
		 * anchors and enemyFrames.
		 */
		public byte kind, level, bonus, attackPower, phase,label;
		public short[][] anchors; //position
		/**
		 * Gates the main attacker's strike and its label while positive; its parity picks the
		 * phase 3 image. Nothing in this class changes it.
		 */
		public int volleyTimer;
		// secondary attackers used in dual mode
		public boolean[] secondary= new boolean[2];
		/**
		 * Only entries 0 and 1 are filled, by spawnSecondary.
		 */
		public short [][][] secondPaths = new short [slotCount][][];
		public byte [] secondHealth = new byte [2], secondMaxHealth = new byte[2];
		public byte[] secondDamage = new byte [2],secondFrame = new byte[2],secondIds = new byte[2];
		/**
		 * Counters read and advanced only through nextCycle instances 0 to 8.
		 */
		private byte cycle0=0, cycle1=0,cycle2=0,cycle3=0,cycle4=0,cycle5=0,cycle6=0,cycle7=0,cycle8=0;
		/**
		 * usedIds[k] is true while order[k] is handed out, so it is indexed by position in order,
		 * not by id.
		 */
		private boolean [] usedIds =  {false,false,false,false,false, // ids already handed out
				false,false,false,false,false} ;


		public WaveManager(GameCanvas app) 
		{
			canvas = app;
			for (int i = 0; i< slotCount; i++)
				inUse[i] = false;
			for (int i = 0; i<2; i++)
				secondary[i] = false;	
		}

		/**
		 * Fills only the first free slot, at most one per call, and only while activeCount is
		 * below maxActive. Slot i takes positions[type][i], so it needs that path to exist for the
		 * current type.
		 */
		public void spawn() 
		{
			if (activeCount < maxActive) 
			{
				for (int i = 0; i < slotCount; i++) 
				{
					if (!inUse[i]) 
					{
						inUse[i] = true;
						paths[i] = positions[type][i];
						health[i] = startHealth[type];
						maxHealth[i] = startHealth[type];
						damage[i] = damages[type] ;
						frame[i] = 0;
						slotId[i] = nextId();
						activeCount++;
						return;
					}
				}
			}
		}
		/**
		 * Fills every free slot at once, ignoring maxActive and leaving activeCount unchanged.
		 */
		public void spawnAll() 
		{
			for (byte i = 0; i < slotCount; i++) 
			{
				if (!inUse[i])
				{
					inUse[i]  = true;
					paths[i]  = positions[type][i];
					health[i]  = startHealth[type];
					maxHealth[i]  = health[i];
					damage[i]  = damages[type];
					slotId[i]  = nextId();
					frame[i] = 0;
				}
			}
		}
		/**
		 * Secondary attackers start on frame 3, the last point of the type 9 paths, and use the
		 * type 9 health and damage.
		 */
		public void  spawnSecondary()  
		{
			for (byte i = 0; i < 2; i++ ) 
			{	
				if (!secondary  [i] ) 
				{	
					secondary [i] = true;
					secondPaths  [i] = positions [9][i]; //left | right
					secondHealth  [i] = startHealth [9] ;
					secondMaxHealth [i] =  startHealth [9];
					secondDamage[i] = damages[9];
					secondIds [i] = nextId();
					secondFrame [i] = 3;
				}
			}
		}

		/**
		 * Meant to run once per tick: approaching slots step forward one point, and slots already
		 * at point 3 apply hits.
		 */
		public void update(){
			if (attacking){
				if (charging) {
					// phase climbs one step per update up to 3 and stays there. The main attacker
					// strikes only from phase 3, while volleyTimer is positive and no bullet slot is
					// busy.
					if (phase < 3) {
						phase +=1;
					} else {
						if(volleyTimer > 0 && !inUse[0] && !inUse[1] && !inUse[2]) {

							// A hit lands when the two rolls sum above 25. It removes attackPower
							// unless godMode is on and shows the hurt image near the screen
							// centre, shifted by up to 15 pixels each way. It stops the game once
							// hp is 0 or less.
							if ((canvas.randomRange(1,11) + canvas.randomRange(11,21))> 25) {
								if (!canvas.godMode) canvas.hp -= attackPower;    
								canvas.effect.setAnimation(Effect.ANIM_HURT,canvas.width/2 + (canvas.randomRange( 1, 31) - 16),
										canvas.height/2 + (canvas.randomRange( 1, 31) - 16) );   
								if (canvas.soundOn) canvas.playSound(2, false);
								if (canvas.hp <= 0)  canvas.started = false;
							}
						}
						
						if (dualMode) {
							for (int i = 0; i < 2; i++) {
								if (secondary[i]) {
									if ((canvas.randomRange(1,11) + canvas.randomRange(11,21))> 25) {
										if (!canvas.godMode) canvas.hp -= secondDamage[i];  
										// Every hurt effect from this class goes into Effect slot
										// slotCount, which is 3. While that slot is still
										// animating, Effect.spawn drops further requests, so close
										// hits show only one animation.
										canvas.effect.spawn(slotCount, Effect.ANIM_HURT, 
												secondPaths[i][secondFrame[i]][0] + (canvas.randomRange( 1, 11) - 6) , 
												secondPaths[i][secondFrame[i]][1] + (canvas.randomRange( 1, 11) - 6) );
										if (canvas.soundOn) canvas.playSound(2,  false);
										if (canvas.hp <= 0) canvas.started = false;	
									}
								}
							}
						}
						
					}
				}
				// Bullets move and hit whether or not the main attacker is charging.
				for (int i = 0; i < slotCount; i++) 
				{
					if (inUse[i]) 
					{
						if (frame[i] < 3)
							frame[i]++;
						else 
						{
							// A kind 6 or 0 bullet that reaches point 3 always hits, then frees
							// its slot and returns its id. Other kinds stay at point 3 and roll
							// for a hit on every update.
							if (kind == 6 || kind == 0) {
								if (!canvas.godMode) canvas.hp -= damage[i];    
								canvas.effect.spawn(slotCount, Effect.ANIM_HURT, 
										paths[i][frame[i]][0] + (canvas.randomRange( 1, 11) - 6) , 
										paths[i][frame[i]][1] + (canvas.randomRange( 1, 11) - 6) );   
								if (canvas.soundOn) canvas.playSound(2,  false);
								if (canvas.hp <= 0) canvas.started = false;		
								inUse[i] = false;
								releaseId(slotId[i]);
								slotId[i] = -1;
								// remaining counts these arrivals. At zero a charging attack
								// rearms it to 3; otherwise the attack ends.
								this.remaining--;
								// For example, with remaining 1 and charging false, the arrival
								// makes it 0 and ends the attack; while charging it is reset to 3
								// instead.
								if (remaining<= 0){
									if (this.charging) remaining = 3;
									else {
										this.active = attacking = false;
									}
								}
							}else {
								if ((canvas.randomRange(1,11) + canvas.randomRange(11,21))> 25) {
									if (!canvas.godMode) canvas.hp -= damage[i];    
									canvas.effect.spawn(slotCount, Effect.ANIM_HURT, 
											paths[i][frame[i]][0] + (canvas.randomRange( 1, 11) - 6) , 
											paths[i][frame[i]][1] + (canvas.randomRange( 1, 11) - 6) );   
									if (canvas.soundOn) canvas.playSound(2, false);
									if (canvas.hp <= 0) canvas.started = false;
								}
							}
						}
					}
				}
			}else {
				// Outside attack mode, enemies approach and, once at point 3, roll for a hit each
				// update without leaving.
				for (int i = 0; i < slotCount; i++) 
				{
					if (inUse[i]) 
					{
						if (frame[i] < 3)
							frame[i]++;
						else 
						{
							if ((canvas.randomRange(1,11) + canvas.randomRange(11,21))> 25)
							{
								if (!canvas.godMode) canvas.hp -= damage[i];    
								canvas.effect.spawn(slotCount, Effect.ANIM_HURT, 
										paths[i][frame[i]][0] + (canvas.randomRange( 1, 11) - 6) , 
										paths[i][frame[i]][1] + (canvas.randomRange( 1, 11) - 6) );   
								if (canvas.soundOn) canvas.playSound(2, false);
								if (canvas.hp <= 0) canvas.started = false;
							}
						}
					} 
				} 
			}
		}

		public void markId (int index){
			usedIds[index] = true;
		}
		/**
		 * Takes an id value and frees the position in order that holds it; an id not in order,
		 * such as -1, changes nothing.
		 */
		public void releaseId(int id) {
			for (byte i = 0 ; i < 10; i++){
				if (order[i] == id) {
					usedIds[i] = false;
				}
			}
		}
		public void clearIds (){
			for (byte i = 0 ; i < 10; i++){	if (usedIds[i]) usedIds[i] = false;}
		}
		/**
		 * Rolls a start position t from 0 to 9, then checks positions t+1 onward, wrapping around
		 * and ending at t itself. For t 7 the order of checks is 8, 9, 0 and on to 7. The first
		 * unused position is marked and its order value returned; with all ten in use, -1 is
		 * returned.
		 */
		public byte nextId (){
			byte answer = -1;
			int t = (canvas.randomRange( 0,10) + canvas.randomRange( 10,20)) % 10;
			for (byte i = 1 ; i < 11; i++) {
				if (!usedIds[(t + i ) % 10]) {
					answer = order[(t + i ) % 10];
					markId((t + i ) % 10);
					break;
				}
			}
			return answer;
		}

		/**
		 * phase, remaining, volleyTimer and frame values are left as they are for the next attack
		 * to set.
		 */
		public void reset (){
			active = dualMode = attacking = charging = false;
			for (int i = 0 ;  i < slotCount; i++){ if (inUse[i]) {	inUse[i] = false; activeCount--;	}}
			for (int i = 0 ; i < 2; i++) secondary[i] = false;
			clearIds ();
		}

		public void render(Graphics g)
		{
			try{
				if (attacking) {
					if (charging) {
						Image image;
						// From phase 3 the image alternates between index 3 and 4 with the parity
						// of volleyTimer.
						if (phase < 3)	image = canvas.enemyFrames[kind][phase]; 
						else image = canvas.enemyFrames[kind][phase + volleyTimer % 2];
						// advances the cycle counters that offset the drawing height
						int shake = (nextCycle(3, 4) == 2)?nextCycle(8, 3):0;
						// phase/3 is 0 below phase 3, so the bob applies only at phase 3. The
						// offset cycle3 - cycle3/4*2*cycle3 equals cycle3 for 0 to 3 and -cycle3
						// for 4 to 7; for example, 5 gives 5 - 2*5 = -5. cycle3 advances only when
						// cycle4 returns 2, which is every third render.
						g.drawImage(image, anchors[phase][0],anchors[phase][1] + phase/3 * (1 * cycle3 - cycle3 / 4 * 2 * cycle3) , Graphics.HCENTER | Graphics.VCENTER );
						// Uses the same condition as the strike in update, so the label shows only
						// while the attacker can hit.
						if (volleyTimer> 0 && !inUse[0] && !inUse[1] && !inUse[2])
						canvas.drawLabel(label, g,anchors[phase][0],anchors[phase][1] + phase/3 * (1 * cycle3 - cycle3 / 4 * 2 * cycle3) -24  );
						if (dualMode) {
							if( secondary [0]) {
								// Secondary attackers always use image 2 and bob on cycle5 and
								// cycle7 in the same way, but only at secondFrame 3, because of
								// secondFrame/3.
								image = canvas.enemyFrames[kind][2];
								shake = (nextCycle(3, 6) == 2)?nextCycle(8, 5):0;
								g.drawImage(image, secondPaths[0][secondFrame[0]][0], 
										secondPaths[0][secondFrame[0]][1] + secondFrame[0]/3 * (1 * cycle5 - cycle5 / 4 * 2 * cycle5),  Graphics.HCENTER | Graphics.VCENTER );	
								canvas.drawLabel(secondIds[0], g,
										secondPaths[0][secondFrame[0]][0], 
										secondPaths[0][secondFrame[0]][1] + secondFrame[0]/3 * (1 * cycle5 - cycle5 / 4 * 2 * cycle5) - 20);
							}
							if( secondary [1]) {
								image = canvas.enemyFrames[kind][2];
								shake = (nextCycle(3, 8) == 2)?nextCycle(8, 7):0;
								g.drawImage(image, secondPaths[1][secondFrame[1]][0], 
										secondPaths[1][secondFrame[1]][1] + secondFrame[1]/3 * (1 * cycle7 - cycle7 / 4 * 2 * cycle7),  Graphics.HCENTER | Graphics.VCENTER );	
								canvas.drawLabel(secondIds[1], g,
										secondPaths[1][secondFrame[1]][0], 
										secondPaths[1][secondFrame[1]][1] + secondFrame[1]/3 * (1 * cycle7 - cycle7 / 4 * 2 * cycle7) - 20);
							}
						}
					}
					for (int i = 0; i < slotCount; i++) 
					{
						if (inUse[i])
						{	
							if (kind == 7) 
							{
								// Counter instance i, from 0 to 2, spins each slot's projectile
								// through images 0 to 3 independently.
								g.drawImage(canvas.projectileFrames[nextCycle(4, i)], paths[i][frame[i]][0], 
										paths[i][frame[i]][1], Graphics.HCENTER | Graphics.VCENTER);	
								canvas.drawLabel(slotId[i], g, paths[i][frame[i]][0] , paths[i][frame[i]][1] - 8);
							}
							else if (kind == 6 || kind == 0) {
								Image  image ;
								// Point 0 shows image 0; point f from 1 up alternates between
								// images (f-1)*2 and (f-1)*2+1, so point 3 flickers between images
								// 4 and 5.
								if (frame[i] < 1)	image = canvas.projectileFrames[ frame[i]]; 
								else image = canvas.projectileFrames[(frame[i] - 1) * 2 + nextCycle(2, i) ];
								g.drawImage(image, paths[i][frame[i]][0], paths[i][frame[i]][1], 
										Graphics.HCENTER | Graphics.VCENTER);
								canvas.drawLabel(slotId[i], g, paths[i][frame[i]][0] , paths[i][frame[i]][1] - 8);
							}
						}
					}

				}else {
					for (int i = 0; i < slotCount; i++) 
						if (inUse[i]) { 
							// The enemy image index follows frame, so the sprite changes as it
							// nears; the label sits 34 pixels above it.
							g.drawImage(canvas.enemyFrames[type][frame[i]], paths[i][frame[i]][0], 
									paths[i][frame[i]][1], Graphics.HCENTER | Graphics.VCENTER);	
							canvas.drawLabel(slotId[i], g, paths[i][frame[i]][0], paths[i][frame[i]][1] - 34);
						}
				}
			}catch (Exception e ){ System.out.println (label + " Wrong occur here ! " + phase );}
		}


		/**
		 * Adds one to counter instance, wraps it to 0 at limit and returns the new value. An
		 * instance outside 0 to 8 is not stored, so the call always returns 1, or 0 when limit is 1
		 * or less.
		 */
		public int nextCycle(int limit  ,int instance) {
			byte t = 0;
			switch (instance){
			case 0: t = cycle0; break;
			case 1: t = cycle1; break;
			case 2: t = cycle2; break;
			case 3: t = cycle3; break;
			case 4: t = cycle4; break;
			case 5: t = cycle5; break;
			case 6: t = cycle6; break;
			case 7: t = cycle7; break;
			case 8: t = cycle8; break;
			}
			t += 1 ;
			// For example, with limit 3 the stored value goes 0, 1, 2 and back to 0, returning 1,
			// 2, 0.
			if (t >= limit) t = 0;
			switch (instance){
			case 0: cycle0 = t; break;
			case 1: cycle1 = t; break;
			case 2: cycle2 = t; break;
			case 3: cycle3 = t; break;
			case 4: cycle4 = t; break;
			case 5: cycle5 = t; break;
			case 6: cycle6 = t; break;
			case 7: cycle7 = t; break;
			case 8: cycle8 = t; break;
			}return t;
		}
}
