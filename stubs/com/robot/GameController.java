// Stand-in for the host program's game controller base class; the host is not rebuilt here.
package com.robot;

public class GameController {
}
