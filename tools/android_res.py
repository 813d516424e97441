#!/usr/bin/env python3
"""Android resource/AAR step for the Maven build (run by maven-antrun-plugin in
generate-sources, from the project root, after maven-dependency-plugin wrote
target/aar-list.txt, the ':'-separated paths of every AAR dependency).

1. unpacks every AAR: classes.jar and libs/*.jar are merged into target/aar-classes
   (put on kotlinc's and surefire's class path by the pom); res/ and the manifest
   package are kept for aapt;
2. runs Debian's aapt (v1) against Debian's framework-res.apk: app res + every AAR's
   res as overlays -> target/resources.ap_ (binary resources for Robolectric) and an
   R.java for every library package (--extra-packages) -> target/generated-sources/aapt.
   The app's own R.java is committed; res/values/public.xml pins its ids;
3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

T = sys.argv[1] if len(sys.argv) > 1 else 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.dortavex.guardian'

if not shutil.which('aapt') or not os.path.exists(FRAMEWORK):
    sys.exit('need Debian packages: apt-get install -y aapt android-framework-res')

for d in ('aars', 'aar-classes', 'generated-sources/aapt', 'aapt-r'):
    shutil.rmtree(os.path.join(T, d), ignore_errors=True)
os.makedirs(os.path.join(T, 'test-classes/com/android/tools'), exist_ok=True)
os.makedirs(os.path.join(T, 'aapt-r'))

# android: attrs that Debian's framework-res.apk (Android 10, API 29) defines
FRAMEWORK_ATTRS = set(re.findall(
    r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+):',
    subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], check=True, capture_output=True, text=True).stdout))


def fix_for_aapt1(res):
    """Rewrite what aapt 1 (Debian's, Android 10) cannot read in library resources."""
    unknown = lambda m: m.group(1) not in FRAMEWORK_ATTRS
    for sub in os.listdir(res):
        for fn in os.listdir(os.path.join(res, sub)):
            path = os.path.join(res, sub, fn)
            if not fn.endswith('.xml'):
                continue
            text = orig = open(path, encoding='utf-8').read()
            if sub.startswith('values'):
                # aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                # styleable/style references to framework attrs newer than API 29 (e.g. android:lStar)
                text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m) else m.group(0), text)
                text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: '' if unknown(m) else m.group(0), text)
            else:
                text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m) else m.group(0), text)
            if text != orig:
                print('  adapted for aapt 1:', path)
                open(path, 'w', encoding='utf-8').write(text)


aars = [p for p in open(os.path.join(T, 'aar-list.txt')).read().strip().split(os.pathsep) if p]
packages, res_dirs = set(), []
for aar in sorted(aars):
    ver_dir = os.path.dirname(aar); art_dir = os.path.dirname(ver_dir)
    name = '%s-%s-%s' % (os.path.basename(os.path.dirname(art_dir)), os.path.basename(art_dir), os.path.basename(ver_dir))
    out = os.path.join(T, 'aars', name)
    with zipfile.ZipFile(aar) as z:
        for e in z.namelist():
            if e == 'AndroidManifest.xml' or (e.startswith('res/') and not e.endswith('/')):
                z.extract(e, out)
            elif e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar')):
                with z.open(e) as inner, zipfile.ZipFile(inner) as jar:
                    for c in jar.namelist():
                        if not c.endswith('/') and not c.startswith('META-INF/versions/'):
                            jar.extract(c, os.path.join(T, 'aar-classes'))
    m = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read())
    if m and m.group(1) != APP_PACKAGE:
        packages.add(m.group(1))
    if os.path.isdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))
        fix_for_aapt1(os.path.join(out, 'res'))

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['-I', FRAMEWORK, '--min-sdk-version', '24', '--target-sdk-version', '34',
        '--extra-packages', ':'.join(sorted(packages)),
        '-J', os.path.join(T, 'aapt-r'), '-F', os.path.join(T, 'resources.ap_')]
print('aapt:', ' '.join(cmd[:12]), '... (%d -S dirs, %d extra packages)' % (len(res_dirs), len(packages)))
subprocess.run(cmd, check=True)

# keep library R classes only; the committed app R.java must match what aapt assigned
def r_ids(path):
    return {(t, n): int(v, 16) for t, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(path).read(), re.S)
            for n, v in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', body)}
committed = r_ids(os.path.join('src/main/java', *APP_PACKAGE.split('.'), 'R.java'))
generated = r_ids(os.path.join(T, 'aapt-r', *APP_PACKAGE.split('.'), 'R.java'))
# only the resources that res/ defines: R.java also names some that no job uses
wrong = {k: (hex(v), hex(generated[k])) for k, v in committed.items() if k in generated and generated[k] != v}
if wrong:
    sys.exit('committed R.java disagrees with aapt (fix res/values/public.xml): %s' % wrong)
shutil.copytree(os.path.join(T, 'aapt-r'), os.path.join(T, 'generated-sources/aapt'))
os.remove(os.path.join(T, 'generated-sources/aapt', *APP_PACKAGE.split('.'), 'R.java'))

with open(os.path.join(T, 'test-classes/com/android/tools/test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % os.path.abspath(os.path.join(T, 'resources.ap_')))
    f.write('android_custom_package=%s\n' % APP_PACKAGE)
