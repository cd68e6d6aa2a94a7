package notification

/** Hands push tokens to Dart: NotificationTapDispatcher, under the name PushHandler uses. */
typealias PushTokenHelper = app.notification.NotificationTapDispatcher
