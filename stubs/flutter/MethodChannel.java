/*
 * Stands for Flutter's MethodChannel under the name MainActivity uses. All the work is in b7.r_2;
 * create channels as flutter.MethodChannel so one object fits every name the files use.
 */
package flutter;

public class MethodChannel extends b7.r_2 {
    public MethodChannel(FlutterEngine messenger, String name) {
        super(messenger, name);
    }
}
