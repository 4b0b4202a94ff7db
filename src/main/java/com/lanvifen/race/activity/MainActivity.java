package com.lanvifen.race.activity;

import com.lanvifen.race.base.NetWorkAct;

public class MainActivity extends NetWorkAct {
}
