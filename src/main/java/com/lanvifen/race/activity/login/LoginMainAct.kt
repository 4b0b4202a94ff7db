package com.lanvifen.race.activity.login

import com.lanvifen.race.base.BaseNoLoginAct

class LoginMainAct : BaseNoLoginAct()
