/*
 * Shared static helpers for the game: menu, story and tip strings, integer-only trigonometry,
 * random numbers, sprite and digit drawing through MIDP Graphics, image loading, a jump-speed
 * calculation and a nearest-neighbour image scaler. The trigonometry uses a fixed-point scale
 * where 4096 stands for 1: toFixedAngle turns degrees into fixed radians, fixedSin and fixedCos
 * read the 0 to 90 degree sinTable through symmetry, and angleBetween searches tanTable to give
 * whole degrees. The drawing helpers all funnel into drawTransformed, which leaves the clip set,
 * so callers reset it afterwards as drawNumber does. Scaling takes two calls that share static
 * state: setImage stores the source pixels and size, then zoomImage reads them and keeps its
 * result in zoomedPixels.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    public static final String[] mainMenuItems = {
        "新的游戏",
        "继续游戏",
        "音乐设置",
        "帮助信息",
        "关于信息",
        "退出游戏",
        "新的游戏"
    };

    public static final String[] pauseMenuItems = {
        "继续游戏",
        "查看帮助",
        "游戏设置",
        "退出游戏"
    };

    public static final String[] storyTexts = {
        "战火纷飞乱九州，\n烟云散处鬼神愁。\n国恨家仇何时了，\n抗战诛凶斩敌酋。",
        "隆隆的炮火声，打破了卢沟桥两岸的沉寂。蓄谋已久的日军，悍然发动了旨在灭亡中国的全面侵华战争。一时之间，平津告急，华北告急，中华告急！中华民族面临亡国灭种的重大危机。",
        "国难当头，匹夫有责。优秀的中华儿女，纷纷毅然亮剑，奔赴抗日战场。一场轰轰烈烈的，万众一心共御外侮的战争，就此拉开了序幕。",
        "他叫阿凯，来自松花江畔。黑山白水造就了阿凯魁伟的体格，豪爽的个性。三年前的那个秋天，一场战火摧毁了他的家园，生活因此改变。",
        "为了把鬼子赶出自己的家园，\n为了给父老乡亲雪洗沉冤。",
        "阿凯毅然选择了战斗，加入了红军,就这样激烈的战斗开始了。\n为了国家为了民族，冲啊!"
    };

    public static final String[] tipTexts = {
        "蹲下可以有效的躲避子弹",
        "狙击枪的威力惊人，百发百中",
        "按#键扔手雷，消灭一片鬼子",
        "适度游戏益脑沉迷游戏伤身",
        "近身攻击可以有效的节省子弹",
        "跳跃时可以向下开枪"
    };

    /**
     * Sine of each whole degree from 0 to 90, scaled so 4096 stands for 1: index 30 holds 2048 and
     * index 90 holds 4096. fixedSin folds every other quadrant onto these 91 entries.
     */
    private static int[] sinTable = new int[]{
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265,
        1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521,
        2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473,
        3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006,
        4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };

    /**
     * Threshold ratio for each whole degree from 0 to 90 at the same 4096 scale; angleBetween
     * compares |dy| * 4096 / |dx| against it, so entry 45 (4095) marks where the two legs become
     * equal.
     */
    private static final int[] tanTable = new int[]{
        0, 71, 143, 214, 286, 358, 430, 502, 575, 648, 722, 796, 870, 945, 1021, 1097, 1174, 1252, 1330,
        1410, 1490, 1572, 1654, 1738, 1823, 1909, 1997, 2087, 2177, 2270, 2364, 2461, 2559, 2659, 2762, 2868, 2975, 3086, 3200,
        3316, 3436, 3560, 3688, 3819, 3955, 4095, 4241, 4392, 4549, 4711, 4881, 5058, 5242, 5435, 5637, 5849, 6072, 6307, 6554,
        6816, 7094, 7389, 7703, 8038, 8398, 8783, 9199, 9649, 10137, 10670, 11253, 11895, 12606, 13397, 14284, 15286, 16428,
        17741, 19270, 21072, 23229, 25861, 29144, 33359, 38970, 46817, 58575, 78156, 117294, 234659
    };

    private static Random random = new Random();

    /**
     * Returns a whole-degree heading from 0 to 359 that turns clockwise on screen, since y grows
     * downward. Axis and exact-diagonal cases are answered directly; two equal points fall into
     * the dx == 0 branch and give 90.
     */
    public static int angleBetween(int fromX, int fromY, int toX, int toY) {
        // dx and dy point from target to source, so a target straight to the right gives 0 and one
        // below it (larger y) gives 90.
        int dx = fromX - toX;
        int dy = fromY - toY;

        if (dx == 0) {
            if (dy > 0) {
                return 270;
            } else {
                return 90;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                return 180;
            } else {
                return 0;
            }
        } else if (Math.abs(dx) == Math.abs(dy)) {
            if (dx > 0) {
                if (dy > 0) {
                    return 225;
                } else {
                    return 135;
                }
            } else if (dy > 0) {
                return 315;
            } else {
                return 45;
            }
        } else {
            // 用正切表二分查找角度
            int angleInFixed = (Math.abs(dy) << 12) / Math.abs(dx);
            int low = 0;
            int high = tanTable.length - 1;
            int mid = (high + low) / 2;
        
            // Halving search that ends with tanTable[low] <= ratio < tanTable[high], so low is the
            // floored first-quadrant angle, from 0 to 89. For 2048 mid runs 45, 22, 33, 27, 24,
            // 25, 26 and the loop stops with low = 26, since atan 0.5 is about 26.6.
            while (low < mid) {
                if (angleInFixed < tanTable[mid]) {
                    high = mid;
                } else {
                    low = mid;
                }
                mid = (high + low) / 2;
            }
        
            // Moves the first-quadrant angle into the target's quadrant: dx > 0 means the target
            // lies left of the source and dy < 0 that it lies below. With dx = 2 and dy = -1 the
            // 26 becomes 180 - 26 = 154.
            int resultAngle = 0;
            if (dx > 0) {
                if (dy < 0) {
                    resultAngle = 180 - low;
                } else {
                    resultAngle = low + 180;
                }
            } else {
                if (dy < 0) {
                    resultAngle = low;
                } else {
                    resultAngle = 360 - low;
                }
            }
        
            return resultAngle;
        }
    }

    // 角度转弧度（定点运算）
    public static int toFixedAngle(int degree) {
        // 角度转弧度=角度*PI/180
        int result = degree * 12868 / 180;
        // 12868 stands for PI at the 4096 scale, so 90 degrees gives 90 * 12868 / 180 = 6434, the
        // quarter turn that fixedSin tests for; a full turn is 25736.
        return result;
    }

    // 定点正弦函数，使用插值计算
    public static int fixedSin(int angle) {
        // 把角度转换到0-360度之间
        while (angle < 0) {
            // 25736 is a full turn, twice 12868, so adding it keeps the same angle while lifting
            // it to zero or above.
            angle += 25736;
        }
        // An angle of exactly 25736 is kept; it maps to index 360 below and returns 0.
        if (angle > 25736) {
            angle %= 25736;
        }

        // 我们只有0到90的数据，可以计算0到360的，利用对称性
        int rawIndex = angle * 10 / 714;

        // 计算插值因子 (0-9)
        int fraction = 0;
        // rawIndex counts whole degrees, at about 71.4 units per degree, and fraction the next
        // tenth of a degree, 0 to 9. For angle 2200: rawIndex = 22000 / 714 = 30 and fraction =
        // 308 - 300 = 8. Exact quarter turns keep fraction at 0.
        if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
            fraction = angle * 100 / 714 - rawIndex * 10;
        }

        // 根据角度所在区间返回插值结果
        if (rawIndex <= 90) {
            // The first quadrant is read directly; the later branches mirror onto 180 - rawIndex
            // or negate the first half, so rawIndex 200 returns -sinTable[20].
            return sinInterpolate(rawIndex, fraction);
        } else if (rawIndex <= 180) {
            return sinInterpolate(180 - rawIndex, fraction);
        } else if (rawIndex <= 270) {
            return -sinInterpolate(rawIndex - 180, fraction);
        } else {
            return -sinInterpolate(360 - rawIndex, fraction);
        }
    }

    // 线性插值计算
    private static int sinInterpolate(int index, int fraction) {
        // Interpolates only for a fraction of 1 to 9 and an index below 90, where index + 1
        // exists. The step is divided by 10 before the multiply, so index 30 with fraction 8 gives
        // 2048 + (61 / 10) * 8 = 2096.
        if (fraction > 0 && fraction < 10 && index < 90) {
            int result = sinTable[index] + (sinTable[index + 1] - sinTable[index]) / 10 * fraction;
            return result;
        }
        return sinTable[index];
    }

    // 定点余弦函数，利用 cos(x) = sin(x + PI/2) 性质
    public static int fixedCos(int angle) {
        // 6435 约为 PI/2 的定点数值
        return fixedSin(angle + 6435);
    }

    // Random number generation

    public static int randomInt(int maxValue)
    {
      // Results run from 0 to maxValue - 1; a maxValue of 0 throws ArithmeticException.
      return (random.nextInt()&Integer.MAX_VALUE)%maxValue;//防止负数
    }

    public static int randomMod(int maxValue)
    {
      // Keeps the sign of nextInt, so results run from -(maxValue - 1) to maxValue - 1, for
      // example -4 to 4 when maxValue is 5.
      return random.nextInt()%maxValue;
    }


    // Graphics helpers

    static void drawFrame(Graphics gfx, short[] srcRect,int destX, int destY, int transform,Image img) {
        // srcRect holds the source region as x, y, width, height.
        drawTransformed(gfx, srcRect[0], srcRect[1], srcRect[2], srcRect[3], destX, destY, transform,img);
    }

    static void drawFrameFlipH(Graphics gfx, short[] srcRect, int destX, int destY,int transform,Image img) {
        // Swaps transform codes 0 with 1 and 2 with 3 before drawing; transform must be 0 to 3 or
        // the lookup throws ArrayIndexOutOfBoundsException. Trap.render passes 0 or 1 here, so its
        // positive parts come out mirrored.
        final byte TRANS_FLIP_HORIZONTAL[] = new byte[]{1, 0, 3, 2};
        drawTransformed(gfx, srcRect[0], srcRect[1], srcRect[2], srcRect[3], destX, destY, TRANS_FLIP_HORIZONTAL[transform],img);
    }

    static void drawFrameFlipV(Graphics gfx, short[] srcRect, int destX, int destY,int transform,Image img) {
        // Swaps 0 with 2 and 1 with 3; transform must again be 0 to 3.
        final byte TRANS_FLIP_VERTICAL[] = new byte[]{2, 3, 0, 1};
        drawTransformed(gfx, srcRect[0], srcRect[1], srcRect[2], srcRect[3], destX, destY, TRANS_FLIP_VERTICAL[transform],img);
    }

    /**
     * Transform 0 draws the region as stored, 1 mirrors it horizontally (MIDP transform 2,
     * TRANS_MIRROR) and 2 mirrors it vertically (MIDP transform 1, TRANS_MIRROR_ROT180); any other
     * value draws nothing. In every case the clip is left on the destination rectangle.
     */
    static void drawTransformed(Graphics gfx, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform,Image img) {
        try{
            gfx.setClip(destX, destY, srcW, srcH);
            switch (transform) {
                case 1:
                    gfx.clipRect(destX, destY, srcW, srcH);
                    gfx.drawRegion(img, srcX, srcY, srcW, srcH, 2, destX, 
                                 destY, Graphics.TOP | Graphics.LEFT);
                    break;

                case 2:
                    gfx.clipRect(destX, destY, srcW, srcH);
                    gfx.drawRegion(img, srcX, srcY, srcW, srcH, 1, destX, 
                                 destY, Graphics.TOP | Graphics.LEFT);
                    return;

                case 0:
                    // Draws the whole sheet shifted so the region's top-left corner lands on
                    // (destX, destY); the clip set above hides the rest of the sheet.
                    gfx.drawImage(img, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
                    return;
            }
                }catch(Exception e){
                        // A drawing failure, such as drawRegion rejecting a region outside the
                        // image, is printed with all the arguments and the method returns
                        // normally.
                        System.out.println("trans="+transform+",ix="+srcX+",iy="+srcY+",w="+srcW+",h="+srcH+",,px="+destX+",py="+destY+",,err:"+e);
                }
    }
    // 返回渐变色(从深灰到白)
    final static int gradientColor(int a, int b, int t, int max) {
        if (t == 0) {
            return 0x3B3B3B;
        }
        if (t == 30) {
            return 0XFFFFFF;
        }
        // t=[0,30]
        int r = ( ( ( t*0XC40000) / 30 ) & 0XFF0000 ) + 0X3B0000;
        // Each channel is 0x3B plus t/30 of 0xC4, reaching 0xFF at t = 30; the masks drop the bits
        // that the division leaves below the red and green bytes, so they do not spill into the
        // next channel. t = 15 gives 0x9D in every channel, 0x9D9D9D.
        int g = ( ( ( t*0X00C400) / 30 ) & 0X00FF00 ) + 0X003B00;
        int bc = ( ( t*0X000000C4) / 30 ) + 0X00003B;
        return r | g | bc;
    }

    final static void drawDigits (Graphics gfx, String s, int numDigits, int numType, int x, int y,Image img) {
                // 数字代码
                int len = s.length();
                
                // s must hold only the characters 0 to 9, or Integer.parseInt throws
                // NumberFormatException. Each digit d is cut from the strip at x = d * 4, 4 wide
                // and 7 high, and drawn 5 pixels after the one before.
                byte[] yNum = new byte[len];
                
                for (int z=0; z<len; z++)
	        {
		      yNum[z] = (byte)Integer.parseInt(s.substring(z, z+1));
	        }               
                // 输出数字
                for (int x2 = 0; x2 <= len - 1; x2++)
                   drawTransformed( gfx,(yNum[x2] << 2) ,0, 4, 7 , x + (x2 * 5), y , 0,img);                
    }

    final static void drawNumber(Graphics g, Image img, int x, int y, int digitWidth, int digitHeight, int value, int b) {
           String str=value+"";
           // l starts at the left edge of the rightmost digit, which centres the number roughly on
           // x: 305 with digitWidth 8 at x = 100 starts at 103 and draws 5, 0 and 3 at 103, 94 and
           // 85, with one pixel between cells.
           int l = x + ((((str.length()) * digitWidth))/2) - 1 - digitWidth; 
            // The do-while draws a single 0 for a value of 0. Each pass clips to one cell and
            // shifts the strip so that digit value % 10 falls inside it.
            do {
                    g.setClip(l, y, digitWidth, digitHeight);
                    g.drawImage(img, l - (value % 10) * digitWidth, y, Graphics.LEFT | Graphics.TOP);
                    value = value/10;
                    l -= digitWidth + 1;
            }
            while (value != 0);
            // The clip goes back to the full screen because the loop leaves it on the last cell.
            g.setClip(0, 0, Camera.screenWidth, Camera.screenHeight);
    }


    /**
     * Returns null when the image cannot be created, so callers must check; Trap.render does.
     */
    public static Image loadImage(String imgname){
        Image img=null;
        try {
            img = Image.createImage(imgname);
        } catch (Exception e) {
            img=null;
            System.out.println("createImage error = " + e + imgname);
        }

        return img;
    }

    // 循环累加，步长随结果增长
    public static int launchSpeed(int gravity, int height){
    	// Each pass adds gravity to result and then result to i, so i runs through gravity * (1 +
    	// 2 + ... + n) and the return is n * gravity for the first n that reaches height. Gravity
    	// 2 and height 10 take i through 2, 6 and 12, and 6 is returned. A height of 0 or less
    	// gives 0; a gravity of 0 with a positive height never ends.
    	int result = 0;
	for (int i=0;i<height;i+=result){
		result+=gravity;
	}
        return result;
    }

	//缩放
        static int[] pixels;   //实际绘制的像素RGB整形数据
        static int zoomWidth = 0, zoomHeight = 0;
        static int imageWidth;     //实际绘制图片的宽
        static int imageHeight;     //实际绘制图片的高
    /**
	 * 设置要绘制的图片，以及显示图片的坐标
     *
	 * @param image1
	 * 图片
	 * @param startWidth
	 * 起始宽度
	 * @param startHeight
	 * 起始高度
	 */
	public static void setImage(Image image1, int startWidth,
			int startHeight) {
		// Must run before zoomImage, which reads pixels, imageWidth and imageHeight set here.
		// getRGB fills pixels row by row in ARGB form.
		int imageWidth1 = image1.getWidth();
		int imageHeight1 = image1.getHeight();

		zoomWidth = startWidth;
		zoomHeight = startHeight;
		imageWidth = imageWidth1;
		imageHeight = imageHeight1;
		pixels = new int[imageWidth1 * imageHeight1];
		image1
				.getRGB(pixels, 0, imageWidth1, 0, 0, imageWidth1,
						imageHeight1);
                // 把不透明的白色改为透明
                for (int i=0; i<pixels.length; i++) {
                  if (pixels[i] == 0xffffffff) {
                    pixels[i] = 0xffffff;
                  }
                  
                }
	}

        /* 实现图片缩放
	 * @param zoomWidth1
           * 缩放后的图片宽度
	 * @param zoomHeight1
           * 缩放后的图片长度
	 */
	public static int[] zoomImage(int zoomWidth1, int zoomHeight1) {
                int imageWidth1 = imageWidth, imageHeight1 = imageHeight;
		// 行和列的取样映射表
		int xnum[];
		xnum =new int[zoomHeight1] ;
		int ynum[] = new int[zoomWidth1];
		// 用最邻近点法建立列映射表
		int F, OFFDX, OFFDY;
                int x;

		OFFDX = 0;
		OFFDY = 0;
		x = 0;
                int dx = 0;
		// Column map: OFFDX and OFFDY add the source and output widths against F, the larger of
		// the two, and advance x and dx each time they pass F; each pass writes the current source
		// column into ynum[dx]. Scaling a width of 4 to 2 gives ynum = [1, 3], and 2 to 4 gives
		// [0, 0, 1, 1].
		F = (imageWidth1 > zoomWidth1) ? imageWidth1 : zoomWidth1;
		for (int n = 0; n <= F; n++) {
			ynum[dx] = (short) x;
			OFFDX = OFFDX + imageWidth1;
			OFFDY = OFFDY + zoomWidth1;
			if (OFFDX > F) {
				OFFDX -= F;
				x++;
			}
			if (OFFDY > F) {
				OFFDY -= F;
				dx++;
			}
		}
		// 行映射表
                int y;
                int dy;
		y = dy = 0;
		OFFDX = 0;
		OFFDY = 0;
		// The same walk for heights fills xnum with the source row for each output row.
		F = (imageHeight1 > zoomHeight1) ? imageHeight1 : zoomHeight1;
		for (int n = 0; n <= F; n++) {
			xnum[dy] = (short) y;
			OFFDX = OFFDX + imageHeight1;
			OFFDY = OFFDY + zoomHeight1;
			if (OFFDX > F) {
				OFFDX -= F;
				y++;
			}
			if (OFFDY > F) {
				OFFDY -= F;
				dy++;
			}
		}
		try {
			/*对图象进行缩放*/ 
			int len = zoomWidth1 * zoomHeight1;
			int[] pixels1 = new int[len];
			int index = 0;
			int srcIndex = 0;
			int prevRow = -1;
			//进行像素点的拷贝
			for (int lineNum = 0; lineNum < zoomHeight1; lineNum++) {
				//在Y上如果和前一行相同就将前一行已经计算完成的数据拷贝到新的一行
				if (prevRow == xnum[lineNum]) {
					// An output row that maps to the same source row as the one before is copied
					// from the output row just built instead of being resampled.
					System.arraycopy(pixels1, index - zoomWidth1, pixels1, index, zoomWidth1);
				} else {
					int offset = 0;
					for (int i = 0; i < zoomWidth1; i++) {

						// 把X映射表当作索引，从内存数据中把像素拷贝给新的数据数组
						pixels1[index + offset] = pixels[srcIndex + ynum[i]];
						offset++;
					}
					//找到Y数据中下一行的数据索引
					srcIndex += (xnum[lineNum] - prevRow) * imageWidth1;
				}
				// srcIndex moves by the distance between the new and previous source rows before
				// prevRow is updated here; because prevRow starts at -1, srcIndex sits at (prevRow
				// + 1) * imageWidth1 each time a new row is copied.
				prevRow = xnum[lineNum];
				index += zoomWidth1;

			}
                        // The result is kept in the static zoomedPixels; if a RuntimeException
                        // stops the copy, the previous result is returned instead, which is null
                        // before the first success.
                        zoomedPixels = pixels1;
		} catch (RuntimeException ex) {
                        System.out.println("zoom image err=" + ex);
			ex.printStackTrace();
		}
	  return zoomedPixels;
	}
        
	static int[] zoomedPixels;
}
