package tv.sybedor.mediaapp_launcher.app_manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;

public class AppManagerUpdateInspector {

    private final List<AppManagerUpdateItem> itemList;
    private final AppManagerLocalInfo appManagerLocalInfo;
    private final AppManagerUpdaterSettings settings;
    private AppManagerUpdateItem suitableItem;
    private final MacFilterLoader macFilterLoader;
    private final MacInfo macInfo;
    private List<String> suitableItemsToDelete;

    public AppManagerUpdateInspector(
            AppManagerLocalInfo appManagerLocalInfo,
            List<AppManagerUpdateItem> itemList,
            AppManagerUpdaterSettings settings,
            MacFilterLoader macFilterLoader
    ) {
        this.appManagerLocalInfo = appManagerLocalInfo;
        this.itemList = itemList;
        this.settings = settings;
        this.macFilterLoader = macFilterLoader;
        this.macInfo = new MacInfo();
        this.suitableItemsToDelete = new ArrayList<>();
    }

    public Result check() {
        if (!appManagerLocalInfo.isValid()) return Result.UNKNOWN_ERROR;
        if (this.itemList.isEmpty() ) return Result.UPDATES_NOT_FOUND_IN_LIST;

        AppManagerUpdateItem item = null;
        for (AppManagerUpdateItem it : this.itemList) {
            if (!isSuitableItem(it, this.appManagerLocalInfo)) continue;
            if (it.isDeleteFromDevice()) {
                suitableItemsToDelete.add(it.getPackageId());
            } else {
                if (item == null) {
                    item = it;
                }
            }
        }

        suitableItem = item;
        if (suitableItem == null) return Result.UPDATES_NOT_FOUND_IN_LIST;

        //Результат для случая, если в файле обновлений нашли подходящую аппку
        AppManagerUpdateInfo pendingData = new AppManagerUpdateInfo.Builder()
                .packageId(this.suitableItem.getPackageId())
                .versionCode(this.suitableItem.getVersionCode())
                .pathToApk(this.suitableItem.getPathToApk())
                .md5(this.suitableItem.getMd5())
                .build();

        //Сохраненное в файле обновлений
        AppManagerUpdateInfo updateInfo = AppManagerUpdateInfo.createFromFile(
                new File(settings.rootFolder, settings.UPDATE_INFO).getPath()
        );

        //Если данных по обновлению в файле не оказалось, то записываем туда метаданные по новому
        //обновлению и начинаем его скачивать
        if (updateInfo == null) {
            pendingData.saveToFile(
                    new File(settings.rootFolder, settings.UPDATE_INFO).getPath()
            );
            return Result.TRY_DOWNLOAD_APK;
        }

        //Если новое обновление отличается от сохраненного в файле, то перезаписываем информацию по нему
        //И начинаем его скачивать
        if (!pendingData.equals(updateInfo)) {
            pendingData.saveToFile(
                    new File(settings.rootFolder, settings.UPDATE_INFO).getPath()
            );
            return Result.DOWNLOAD_AGAIN;
        }

        //В других случаях всё равно пытаемся загрузить обновление
        return Result.TRY_DOWNLOAD_APK;
    }

    public AppManagerUpdateItem getSuitableItem() {
        return this.suitableItem;
    }

    public List<String> getApplicationsToDelete() {
        return this.suitableItemsToDelete;
    }

    private boolean isSuitableItem(AppManagerUpdateItem item, AppManagerLocalInfo data) {
        //Правильность package_id
        String packageId = item.getPackageId();
        if (packageId == null || packageId.isEmpty()) return false;

        //Есть ли подходящие версии прошивки
        int[] fw = item.getFirmwareVersions();
        boolean isFwOk = fw == null || fw.length <= 0;
        if (!isFwOk) {
            for (int i : fw) {
                if (i == data.getFirmwareVersion()) {
                    isFwOk = true;
                    break;
                }
            }
        }
        if (!isFwOk) return false;

        //Получаем текущий код версии, ища приложение в списке установленных
        int currentAppVersionCode = -1;
        List<InstalledApplication> apps = data.getInstalledApplications();
        if (apps != null) {
            for (InstalledApplication installedApp : apps) {
                if (installedApp.packageName().equals(packageId)) {
                    currentAppVersionCode = installedApp.versionCode();
                    break;
                }
            }
        }

        //Если надо удалить, что уже не существует - то игнорируем команду
        if (item.isDeleteFromDevice() && currentAppVersionCode == -1) return false;

        //Подбираем версию
        boolean isVersionOk;
        int[] fromVersions = item.getFromVersions();
        if (fromVersions != null && fromVersions.length > 0) {

            //Если указаны коды версий, с которых можно провести обновление - проверяем по ним
            isVersionOk = false;
            for (int i : fromVersions) {
                if (currentAppVersionCode == i) {
                    isVersionOk = true;
                    break;
                }
            }

        } else {

            //Если не указаны коды версий, с которых можно обновиться, то проверяем,
            //что код текущей версии меньше кода версии в обновлении
            //либо если обновлению подлежит удаление - то ставим "без разницы"
            isVersionOk = item.isDeleteFromDevice() || currentAppVersionCode < item.getVersionCode();
        }
        if (!isVersionOk) return false;

        //фильтрация по Mac-адресам
        MacChecker macChecker = new MacChecker.Builder().loader(macFilterLoader)
                .baseUrl(settings.baseUrl)
                .ethMacFilterFile(item.getEthMacFilterFile())
                .wifiMacFilterFile(item.getWifiMacFilterFile())
                .ethMac(macInfo.getEthMacAddress())
                .wifiMac(macInfo.getWifiMacAddress())
                .logger(s -> {
                    ScreenLog.message("AppManagerUpdater", s);
                })
                .build();

        //Если проверка по мак-адресам не провалилась, то возвращаем результат
        return macChecker.check();

    }
}
