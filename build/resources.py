#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (pom.xml): unpacks the AARs that Maven lists in
target/aars.txt, puts their classes on the class path (target/classes), and compiles the app's
resources together with theirs through Debian's aapt into the R classes (target/generated-sources/r)
and the resource package target/app.ap_, which Robolectric finds through
com/android/tools/test_config.properties."""
import glob, os, re, subprocess, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def fix_resources(res):
    """Rewrites the three things in the libraries' resources that aapt 1 rejects."""
    used, declared = set(), set()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<attr([^>]*?) format="[^"]*"([^>]*?name="android:)', r'<attr\1\2', text)
        fixed = re.sub(r'(<attr[^>]*?name="android:[^"]*")\s+format="[^"]*"', r'\1', fixed)
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)
        used.update(re.findall(r'"@id/([\w.]+)"', fixed))
        declared.update(re.findall(r'<item[^>]*type="id"[^>]*name="([\w.]+)"', fixed))
        declared.update(re.findall(r'<item[^>]*name="([\w.]+)"[^>]*type="id"', fixed))
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'aapt_ids.xml'), 'w', encoding='utf-8') as f:
            f.write('<resources>\n%s</resources>\n' % ''.join(
                '    <item type="id" name="%s"/>\n' % name for name in missing))


def main():
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    with open(os.path.join(TARGET, 'aars.txt')) as f:
        aars = [a for a in f.read().strip().split(os.pathsep) if a]
    res_dirs, packages = [], []
    for aar in aars:
        out = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            if os.path.isdir(os.path.join(out, 'res')):
                fix_resources(os.path.join(out, 'res'))
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if glob.glob(os.path.join(out, 'res', '*', '*')):
            res_dirs.append(os.path.join(out, 'res'))

    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    manifest = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(TARGET, 'app.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
               '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-J', r_dir, '-F', apk,
                '--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(command, check=True)

    assets = os.path.join(TARGET, 'assets')
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\n'
                'android_merged_assets=%s\nandroid_custom_package=com.rm.channel_clone\n'
                % (apk, manifest, assets))


if __name__ == '__main__':
    main()
