{"app":"android","url":"http://u.vendor.example/down/zhushou.apk","versioncode":"16","versionname":"1.6","updatedesc":"修复已知问题","updatetype":0}
