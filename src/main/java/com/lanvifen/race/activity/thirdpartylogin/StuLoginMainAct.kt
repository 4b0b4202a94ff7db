package com.lanvifen.race.activity.thirdpartylogin

import com.lanvifen.race.base.BaseNoLoginAct

class StuLoginMainAct : BaseNoLoginAct()
