package elnerix.cordova.plugin.VideoPlayer
